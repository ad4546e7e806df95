/*
 * Country picker that lists the country data held by AppManager and narrows the list as the user
 * types in the search box. On a selection it stores the chosen country in AppManager, returns
 * RESULT_OK and closes. Saved state carries the country list under "app_data", so the list can be
 * restored before the view is built.
 */
package net.evvotec.twofactor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.necam.mobilesecurity.R;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.adapter.CountryAdapter;
import net.evvotec.twofactor.adapter.CountrySelectionListener;
import net.evvotec.twofactor.util.analytics.Analytics;
import net.evvotec.twofactor.model.Country;
import net.evvotec.twofactor.ui.widgets.CustomTypefaceSpan;
import net.evvotec.twofactor.utils.json.Countries;

public class SelectCountryActivity extends AppCompatActivity implements CountrySelectionListener {

  // EditText which is used to narrow down a set of countries when user searches for a specific one
  private EditText searchInput;

  // Countries list
  private ListView countriesList;

  // Countries list adapter
  private CountryAdapter countryAdapter;

  /**
   * AppManager must hold both a country list and a current country, because the adapter gets the
   * full list together with the current country's id.
   */
  private void initViews() {
    countriesList = (ListView) findViewById(R.id.countries_list);
    countryAdapter =
        new CountryAdapter(this, AppManager.getCountries().getCountriesAsList(), AppManager.getCountry().getCountryId());
    countriesList.setAdapter(countryAdapter);
    searchInput = (EditText) findViewById(R.id.search_input);
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each text change reruns the adapter's filter with the whole current text, so deleting
        // characters widens the list again.
        countryAdapter.getFilter().filter(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This must run before initViews, which reads the country list from AppManager.
    if (savedInstanceState != null) {
      AppManager.setCountries((Countries) savedInstanceState.getSerializable("app_data"), getResources(),
          getPackageName(), this);
    }

    setContentView(R.layout.activity_select_country);

    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    // The caption is wrapped in a span that draws its full length with the bundled medium
    // typeface.
    final SpannableString txt = new SpannableString(getString(R.string.select_country_activity_caption));
    txt.setSpan(new CustomTypefaceSpan(this, "DINOT-Medium.otf"), 0, txt.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    getSupportActionBar().setTitle(txt);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    initViews();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action bar's up arrow just closes this screen without setting a result.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("app_data", AppManager.getCountries());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.startSession(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Analytics.endSession(this);
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, SelectCountryActivity.class);
  }

  @Override
  public void onCountrySelected(Country country) {
    AppManager.setCountry(country);
    setResult(Activity.RESULT_OK);
    finish();
  }
}
