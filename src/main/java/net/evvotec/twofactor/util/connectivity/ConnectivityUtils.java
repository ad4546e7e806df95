package net.evvotec.twofactor.util.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.evvotec.twofactor.AppManager;

public class ConnectivityUtils {

    /**
     * Determines if network is available.
     * @return true if there is an active network that is connected or Wi-Fi is connecting, otherwise false
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) AppManager.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Counts as available when the active network is connected, or when Wi-Fi is still
        // connecting while some network is active.
        return (connMgr.getActiveNetworkInfo() != null
                && (connMgr.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED ||
                (connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                        && connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING)));
    }
}
