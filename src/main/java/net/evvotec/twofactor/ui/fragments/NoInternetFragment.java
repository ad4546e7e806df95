/*
 * Shows the push notifications layout with a no-internet label whose visibility follows the
 * connected flag. setConnected may be called before or after the view exists. The flag is stored
 * and applied in onCreateView, and it updates the label directly once the label is bound.
 */
package net.evvotec.twofactor.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.necam.mobilesecurity.R;

public class NoInternetFragment extends Fragment {

    /**
     * Defaults to false, so the label shows until setConnected(true) is called. It is not saved in
     * instance state, so a recreated fragment starts at false again.
     */
    private boolean connected;
    private TextView noInternetLabel;

    public static NoInternetFragment newInstance() {
        return new NoInternetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.push_notifications_fragment, container, false);
        noInternetLabel = (TextView) root.findViewById(R.id.no_internet_label);
        // The label is visible when connected is false and gone otherwise.
        noInternetLabel.setVisibility(connected ? View.GONE : View.VISIBLE);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (null != noInternetLabel) {
            noInternetLabel.setVisibility(connected ? View.GONE : View.VISIBLE);
        }
    }
}
