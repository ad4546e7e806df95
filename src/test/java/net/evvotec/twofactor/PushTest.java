/*
 * Tests push handling end to end. Payloads that the server raises for login requests are turned
 * into messages and handed to GcmIntentService. The tests then read the posted notifications from
 * Robolectric's NotificationManager shadow and answer them through the screen that a notification
 * opens. The server's recorded decision and the toast must match the answer. Other tests cover
 * which messages post nothing, new push tokens reaching the server, and the main screen opened
 * without Play Services.
 */
package net.evvotec.twofactor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.necam.mobilesecurity.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.gcm.GcmIntentService;
import net.evvotec.twofactor.requests.QueuedWork;
import net.evvotec.twofactor.ui.MainActivity;
import net.evvotec.twofactor.ui.SettingsActivity;
import net.evvotec.twofactor.ui.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Copies the payload into the message's data and calls onMessageReceived on a newly created
     * service. The sender given to the builder is fixed.
     */
    private static void receive(Map<String, String> payload) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com");
        for (Map.Entry<String, String> data : payload.entrySet()) {
            message.addData(data.getKey(), data.getValue());
        }
        Robolectric.buildService(GcmIntentService.class).create().get().onMessageReceived(message.build());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification of a login request and answers the question that MainActivity asks. */
    private void answer(String id, int button) throws Exception {
        // Only notifications whose saved content intent carries the matching "id" extra are
        // opened, so the older notification from the first answer is skipped later.
        for (Notification notification : notifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            if (id.equals(tap.getStringExtra("id"))) {
                open(tap);
            }
        }
        // Uses the newest alert dialog, which is the question the opened screen shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The click queues the answer request; idling and then running the queue sends it and lets
        // the result toast appear.
        idle(50);
        QueuedWork.runAll();
    }

    @Test
    public void aLoginRequestIsAnsweredFromItsNotification() throws Exception {
        registerPhone();
        // Notifications are posted only in the registered launch mode, as the next test shows.
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        Map<String, String> payload = server.raiseLoginRequest(NUMBER);
        receive(payload);
        Notification notification = notifications().get(0);
        assertEquals(payload.get("title"), shadowOf(notification).getContentTitle());
        assertEquals(payload.get("desc"), shadowOf(notification).getContentText());

        // The negative button is recorded by the server as "deny".
        answer(payload.get("id"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("deny", server.decision(payload.get("id")));
        assertEquals(app.getString(R.string.request_denied_message), ShadowToast.getTextOfLatestToast());

        // Reuses the payload with an id the server does not know and the type "2fa_upgrade". This
        // still posts a second notification, but answering it gives the no-longer-valid toast.
        payload.put("id", "no-longer-known");
        payload.put("type", "2fa_upgrade");
        receive(payload);
        assertEquals(2, notifications().size());
        answer("no-longer-known", AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.request_no_longer_valid_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyVerificationRequestsWhileRegisteredPostNotifications() {
        registerPhone();
        // This first message arrives before the launch mode is set to registered. The next two
        // carry the type "news", then the type "2fa" with no id. None of the three may post a
        // notification.
        Map<String, String> payload = server.raiseLoginRequest(NUMBER);
        receive(payload);

        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        payload.put("type", "news");
        receive(payload);
        payload.put("type", "2fa");
        payload.remove("id");
        receive(payload);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newPushTokensReachTheServer() {
        registerPhone();
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        // A full splash launch must not send any push token on its own.
        QueuedWork.awaitNextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertEquals(Collections.emptyList(), server.pushTokens(NUMBER));

        // The new token queues an update request, and runAll sends it to the server.
        Robolectric.buildService(GcmIntentService.class).create().get().onNewToken("new-token");
        QueuedWork.runAll();
        assertEquals(Collections.singletonList("new-token"), server.pushTokens(NUMBER));
    }

    @Test
    public void theMainScreenWorksWithoutPlayServices() {
        // With both intent flags false, the main screen shows a dialog but stays open, and its
        // settings menu still starts SettingsActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, false, false)).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
