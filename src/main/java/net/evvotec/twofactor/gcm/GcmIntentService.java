/*
 * Receives push messages and new push tokens from Firebase Cloud Messaging. A message's data map
 * is copied into a Bundle. Only when that Bundle is non-empty and the app's launch mode is
 * registered does the service log the title to analytics. Then, for type "2fa" or "2fa_upgrade"
 * with an id present, it passes the title, the description and the whole Bundle to
 * NotificationHelper to show a verification notification. A new token is wrapped in a
 * PushTokenUpdateRequest and queued through RequestLauncher with no result receiver, so no caller
 * sees its outcome.
 */
package net.evvotec.twofactor.gcm;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.core.NotificationHelper;
import net.evvotec.twofactor.util.analytics.Analytics;
import net.evvotec.twofactor.requests.PushTokenUpdateRequest;
import net.evvotec.twofactor.requests.RequestLauncher;

/**
 * A {@link FirebaseMessagingService} that shows verification notifications and reports new push tokens.
 */
public class GcmIntentService extends FirebaseMessagingService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    private NotificationHelper notificationHelper = new NotificationHelper();

    /**
     * Handle incoming Firebase push messages.
     * This handler will be called by the {@link FirebaseMessagingService}.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        DebugLog.logWithTag(TAG, "onHandleIntent()");
        Bundle extras = new Bundle();
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            for (String key : data.keySet()) {
                extras.putString(key, data.get(key));
            }
        }
        // Messages with no data, or arriving before registration is complete, are dropped without
        // a trace beyond the debug log. The title goes to analytics even when the type is later
        // ignored.
        if (!extras.isEmpty() && AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED) {
            DebugLog.logWithTag(TAG, "onHandleIntent() [Received: " + extras.toString() + "]");
            String title = extras.getString("title");
            Analytics.logPushNotification(title);
            String desc = extras.getString("desc");
            String id = extras.getString("id");
            String type = extras.getString("type");
            // A missing id skips the notification even for a known type; the id is only
            // null-checked here and reaches the notification inside extras.
            if (type != null && id != null) {
                switch (type) {
                    case "2fa":
                    case "2fa_upgrade":
                        DebugLog.log("Show notification for type " + type);
                        notificationHelper.showVerificationNotification(this, title, desc, extras);
                        break;
                    default:
                        // Ignore other events.
                        DebugLog.log("ignored notification for type " + type);
                        break;
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A fresh id from the shared counter keeps this job distinct from any request a
        // RequestFragment has pending. The comparison with the stored token happens later, in
        // PushTokenUpdateRequest.execute.
        int requestId = RequestLauncher.nextRequestId();
        RequestLauncher.enqueueRequest(this, requestId, new PushTokenUpdateRequest(token), null);
    }
}
