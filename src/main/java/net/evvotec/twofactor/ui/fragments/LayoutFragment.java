/*
 * Inflates whatever layout resource id it was given, keeping the id in its arguments so the
 * framework can rebuild the same fragment after re-creation.
 */
package net.evvotec.twofactor.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends Fragment {

    public static LayoutFragment newInstance(int layoutRes) {
        LayoutFragment fragment = new LayoutFragment();

        Bundle bun = new Bundle();
        bun.putInt("LAYOUT_RES", layoutRes);

        fragment.setArguments(bun);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on the arguments set by newInstance, and inflates into container without
        // attaching because the fragment manager adds the view itself.
        return inflater.inflate(getArguments().getInt("LAYOUT_RES"), container, false);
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
