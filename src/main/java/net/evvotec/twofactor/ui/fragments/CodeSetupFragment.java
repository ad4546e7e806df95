package net.evvotec.twofactor.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.necam.mobilesecurity.R;

/**
 * Only inflates the static code_setup_fragment layout; c and e do nothing beyond calling super.
 */
public class CodeSetupFragment extends Fragment {

    public static CodeSetupFragment newInstance() {
        return new CodeSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.code_setup_fragment, container, false);

        return root;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
    }

}
