package net.evvotec.twofactor.gcm;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import net.evvotec.twofactor.core.DebugLog;

public class GcmUtil {

    private static final String TAG = GcmUtil.class.getSimpleName();

    /**
     * Returns null if fetching the token throws. Callers treat a null or empty value as "no
     * token".
     */
    public static String getToken() {
        try {
            return Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     * @param activity activity used to show the error dialog
     */
    public static boolean checkPlayServices(Activity activity) {
        DebugLog.logWithTag(TAG, "checkPlayServices()");
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // Returns true only on SUCCESS. A recoverable error shows the Play Services dialog with
        // request code 9000. Any other error is only logged. Every failure returns false.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 9000).show();
            } else {
                DebugLog.logWithTag(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

}
