package net.evvotec.twofactor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.necam.mobilesecurity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.evvotec.twofactor.model.Country;

// Country list filtered by name or dial code; a tapped row is reported to the context, a CountrySelectionListener.
public class CountryAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final List<Country> countries;
    private final int selectedId;
    private List<Country> shown;
    private Filter filter;

    public CountryAdapter(Context context, List<Country> countries, int selectedId) {
        this.context = context;
        this.countries = countries;
        this.selectedId = selectedId;
        this.shown = countries;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Country getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return shown.get(position).getCountryId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.country_list_item, parent, false);
        final Country country = shown.get(position);
        ((TextView) row.findViewById(R.id.country_name)).setText(country.getName());
        ((TextView) row.findViewById(R.id.country_prefix)).setText(country.getPhonePrefix());
        row.findViewById(R.id.country_selected)
                .setVisibility(country.getCountryId() == selectedId ? View.VISIBLE : View.INVISIBLE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CountrySelectionListener) context).onCountrySelected(country);
            }
        });
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                    String digits = query.startsWith("+") ? query.substring(1) : query;
                    List<Country> matches = new ArrayList<>();
                    for (Country country : countries) {
                        if (country.getName().toLowerCase(Locale.ROOT).contains(query)
                                || country.getDialCode().startsWith(digits)) {
                            matches.add(country);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shown = (List<Country>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
