package net.evvotec.twofactor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.time.Duration;

import net.evvotec.twofactor.requests.BaseRequest;
import net.evvotec.twofactor.requests.QueuedWork;
import net.evvotec.twofactor.requests.RegisterPhoneRequest;
import net.evvotec.twofactor.requests.RequestExecutorService;
import net.evvotec.twofactor.requests.RequestLauncher;
import net.evvotec.twofactor.requests.Response;
import net.evvotec.twofactor.requests.SubmitCodeRequest;
import net.evvotec.twofactor.services.TwoFactorService;
import net.evvotec.twofactor.ui.CredentialStore;
import net.evvotec.twofactor.utils.json.JsonUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared setup: the backend stand-in, a fresh TwoFactorService per test, and the host's queue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWork.class, QueuedWork.Delivery.class})
public abstract class AppTestBase {

    protected static final String DIAL = "44";
    protected static final String NATIONAL = "7700900123";
    protected static final String NUMBER = DIAL + NATIONAL;

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @Before
    public void freshService() throws Exception {
        Field instance = TwoFactorService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.setClockOffset(0);
        // The splash loads these on every start; the class keeps them between tests.
        AppManager.setCountries(JsonUtils.getCountriesData(RuntimeEnvironment.getApplication()), null, null, null);
        AppManager.setCountry(null);
    }

    /** The first TwoFactorService use exchanges keys in the background; waits for the stored key. */
    protected static CredentialStore secureChannel() {
        TwoFactorService.getInstance();
        CredentialStore store = new CredentialStore(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 500 && !store.hasEncryptionKey(); i++) {
            QueuedWork.sleep(20);
        }
        return store;
    }

    /** Runs a request through the app's queue as the host would, and returns its response. */
    protected static Response run(BaseRequest request) {
        final Response[] result = new Response[1];
        RequestLauncher.enqueueRequest(RuntimeEnvironment.getApplication(), RequestLauncher.nextRequestId(), request,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int status, Bundle data) {
                        if (status == RequestExecutorService.STATUS_FINISHED) {
                            result[0] = (Response) data.getSerializable("EXTRA_RESPONSE");
                        }
                    }
                });
        QueuedWork.runAll();
        return result[0];
    }

    /** Registers NUMBER and confirms it with the code the server sent by SMS. */
    protected static void registerPhone() {
        secureChannel();
        assertEquals(0, run(new RegisterPhoneRequest(DIAL, NATIONAL)).getCode());
        assertEquals(0, run(new SubmitCodeRequest(server.smsCode(NUMBER))).getCode());
    }

    /** Opens the screen that an intent names, as the system would. */
    protected static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the text one key at a time at the cursor. */
    protected static void type(EditText field, String text) {
        for (char key : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
        }
    }

    /** Taps the view that shows the given string. */
    protected static void click(Activity activity, int textId) {
        find(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the main looper and the timer threads run for the given time. */
    protected static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            QueuedWork.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
