/*
 * Loads the settings preference screen from XML and fills in its dynamic parts: the stored phone
 * number as a summary, intents that open phone registration and the tour, and the installed
 * version name.
 */
package net.evvotec.twofactor.ui.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.necam.mobilesecurity.R;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.ui.PhoneRegistrationActivity;
import net.evvotec.twofactor.ui.TourActivity;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Must run after addPreferencesFromResource, since findPreference returns null for keys that
     * are not loaded yet.
     */
    private void bindSummaries() {

        Preference phoneNumberPref = findPreference("phone_number_preference");
        phoneNumberPref.setSummary(AppPreferences.getPhoneNumber());
        phoneNumberPref.setIntent(PhoneRegistrationActivity.createIntent(AppManager.getAppContext(), false, false));

        Preference restartTour = findPreference("restart_tour_preference");
        restartTour.setIntent(TourActivity.createIntent(AppManager.getAppContext(), false));

        Preference appVer = findPreference("app_version_preference");
        try {
            // Looks up this app's own package to read versionName. If the lookup throws, the stack
            // trace is printed and no version summary is set here.
            PackageInfo pInfo = AppManager.getAppContext().getPackageManager().getPackageInfo(
                    AppManager.getAppContext().getPackageName(), 0);
            appVer.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        bindSummaries();
    }
}
