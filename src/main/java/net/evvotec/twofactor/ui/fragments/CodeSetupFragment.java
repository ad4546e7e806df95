/*
 * Supplies the code setup screen as a fragment whose content comes entirely from its layout
 * resource, with no fields, arguments or callbacks to the host.
 */
package net.evvotec.twofactor.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.necam.mobilesecurity.R;

/**
 * Only inflates the static code_setup_fragment layout; onActivityCreated and onSaveInstanceState do nothing beyond calling super.
 */
public class CodeSetupFragment extends Fragment {

    /**
     * A plain factory with no arguments, so the framework's re-creation through the empty
     * constructor gives an identical fragment.
     */
    public static CodeSetupFragment newInstance() {
        return new CodeSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.code_setup_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
