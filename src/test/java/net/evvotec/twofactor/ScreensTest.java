/*
 * Drives the app's screens under Robolectric: the tour, registration with country choice and
 * number formatting, the offline case, code entry, the main screen's one-time code, settings, and
 * splash routing. AppTestBase's helpers open started intents, type, tap shown views and let the
 * main looper run. QueuedWork runs the request work and waits for each screen change. The server
 * supplies the SMS and one-time codes that the screens must show or accept.
 */
package net.evvotec.twofactor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.necam.mobilesecurity.R;
import com.viewpagerindicator.CirclePageIndicator;

import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.requests.QueuedWork;
import net.evvotec.twofactor.requests.RegisterPhoneRequest;
import net.evvotec.twofactor.services.TwoFactorService;
import net.evvotec.twofactor.ui.MainActivity;
import net.evvotec.twofactor.ui.PhoneRegistrationActivity;
import net.evvotec.twofactor.ui.SelectCountryActivity;
import net.evvotec.twofactor.ui.SettingsActivity;
import net.evvotec.twofactor.ui.SplashScreenActivity;
import net.evvotec.twofactor.ui.SubmitCodeActivity;
import net.evvotec.twofactor.ui.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theTourScrollsAndLeadsToRegistration() throws Exception {
        // The tour opens with the flag set to true.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, TourActivity.createIntent(app, true)).setup().get();
        ViewPager pager = tour.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(((CirclePageIndicator) tour.findViewById(R.id.pager_indicator)).isShown());
        // Letting just over ten seconds pass must move the pager from the first page to the second
        // by itself.
        idle(10100);
        assertEquals(1, pager.getCurrentItem());

        // Jumps to the last page without animation. The short idle lets it lay out, because
        // click() only finds views that are shown.
        pager.setCurrentItem(2, false);
        idle(100);
        // The first tap starts a chooser. After checkActivities(true), Robolectric refuses intents
        // that resolve to no activity, so the second tap must end in the no-email-client toast.
        click(tour, R.string.support_email_button);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(tour).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(true);
        click(tour, R.string.support_email_button);
        assertEquals(app.getString(R.string.no_email_clients_installed_text), ShadowToast.getTextOfLatestToast());

        // Proceeding opens registration and leaves the launch mode unregistered.
        click(tour, R.string.proceed_button);
        assertEquals(PhoneRegistrationActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED, AppPreferences.getLaunchMode());
    }

    @Test
    public void registrationTakesTheCountryAndTheNumber() throws Exception {
        // A SIM country of "gb" makes registration preselect United Kingdom. The unregistered
        // launch mode sends the splash to registration.
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
        Activity registration = open(QueuedWork.awaitNextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
        TextView country = registration.findViewById(R.id.country_label);
        assertEquals("United Kingdom", country.getText().toString());

        // Tapping the label starts country selection, and the intent is kept so its result can be
        // handed back below.
        country.performClick();
        Intent pick = shadowOf(registration).getNextStartedActivity();
        SelectCountryActivity select = (SelectCountryActivity) open(pick);
        // After typing "germ" and a short idle for the filter, exactly one row must remain.
        type((EditText) select.findViewById(R.id.search_input), "germ");
        idle(100);
        ListView list = select.findViewById(R.id.countries_list);
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row so it can be clicked; picking it must finish the selection
        // screen.
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(select.isFinishing());
        // Robolectric does not pass results between separately built activities, so the result is
        // delivered by hand with null data. The label still changes to Germany, so the choice does
        // not travel in the result's data.
        shadowOf(registration).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("Germany", country.getText().toString());

        EditText number = registration.findViewById(R.id.phone_number_input);
        Button register = registration.findViewById(R.id.register_button);
        // Register stays disabled until a number is entered.
        assertFalse(register.isEnabled());
        type(number, "3012345678");
        // Each typed digit is formatted with the dial code, so "3012345678" becomes "+49 30
        // 12345678".
        assertEquals("+49 30 12345678", number.getText().toString());
        assertTrue(register.isEnabled());

        // Waits for the stored key first, so the registration request can be sent encrypted.
        secureChannel();
        register.performClick();
        Activity submit = open(QueuedWork.awaitNextScreen(registration));
        assertTrue(((TextView) submit.findViewById(R.id.submit_code_label)).getText().toString().contains("+49 30 12345678"));
        // The server files the SMS under dial code plus national digits with no formatting: "49"
        // and "3012345678".
        assertTrue(server.smsCode("493012345678").matches("\\d{6}"));
    }

    @Test
    public void withoutSimOrStoredCountryTheLocalesCountryIsOffered() throws Exception {
        // With no SIM or stored country, the default test locale gives United States, and the
        // field is prefilled with "+1 ".
        Activity registration = open(PhoneRegistrationActivity.createIntent(app, true, false));
        assertEquals("United States", ((TextView) registration.findViewById(R.id.country_label)).getText().toString());
        EditText number = registration.findViewById(R.id.phone_number_input);
        assertEquals("+1 ", number.getText().toString());
        type(number, "2025550123");
        assertEquals("+1 202-555-0123", number.getText().toString());
        assertTrue(registration.findViewById(R.id.register_button).isEnabled());
    }

    @Test
    public void offlineSendCodeSaysThereIsNoInternet() throws Exception {
        Activity registration = open(PhoneRegistrationActivity.createIntent(app, true, false));
        type((EditText) registration.findViewById(R.id.phone_number_input), "2025550123");
        // The network goes away after typing and before the tap, so sending must bring up the
        // no-internet dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        registration.findViewById(R.id.register_button).performClick();
        QueuedWork.runAll();
        assertEquals(app.getString(R.string.no_internet_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void codeEntryChecksTheSmsCode() throws Exception {
        secureChannel();
        // Registers the number and sets the country and token that SubmitCodeActivity reads; the
        // token is the national number.
        run(new RegisterPhoneRequest(DIAL, NATIONAL));
        AppManager.setCountry(AppManager.getCountries().getCountryByIso("GB"));
        AppManager.setToken(NATIONAL);
        SubmitCodeActivity submit = Robolectric.buildActivity(SubmitCodeActivity.class, SubmitCodeActivity.createIntent(app, true)).setup().get();
        Button button = submit.findViewById(R.id.submit_code_button);
        EditText code = submit.findViewById(R.id.submit_code_input);
        assertFalse(button.isEnabled());

        // Picks a six-digit code that surely differs from the one the server sent.
        type(code, server.smsCode(NUMBER).equals("000000") ? "111111" : "000000");
        button.performClick();
        QueuedWork.runAll();
        assertEquals(app.getString(R.string.invalid_code_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Asking for a new code must end in the resent toast.
        click(submit, R.string.resend_code_button);
        QueuedWork.runAll();
        assertEquals(app.getString(R.string.code_resent_message), ShadowToast.getTextOfLatestToast());

        // The right code leads to MainActivity and switches the launch mode to registered.
        code.setText(server.smsCode(NUMBER));
        button.performClick();
        assertEquals(MainActivity.class.getName(), QueuedWork.awaitNextScreen(submit).getComponent().getClassName());
        assertEquals(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED, AppPreferences.getLaunchMode());
    }

    @Test
    public void theMainScreenShowsTheServersCode() throws Exception {
        registerPhone();
        // The controller is kept so the screen can be paused, resumed and destroyed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, true, false)).setup();
        MainActivity main = controller.get();
        TextView code = main.findViewById(R.id.otp_value_label);
        // The first wait lets the code appear. The server's code is read before and after a
        // further second, so a code window that changes in between still passes.
        idle(300);
        String before = server.totpCode(NUMBER);
        idle(1100);
        assertTrue(code.getText().toString().equals(before) || code.getText().toString().equals(server.totpCode(NUMBER)));
        assertTrue(main.findViewById(R.id.round_timer_indicator).isShown());
        assertFalse(main.findViewById(R.id.no_internet_label).isShown());
        // The missing network is noticed on resume, which brings up the no-internet label.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertTrue(main.findViewById(R.id.no_internet_label).isShown());

        // After the stored data is cleared, the next refresh within a second hides the code and
        // shows the not-registered label.
        TwoFactorService.getInstance().clearStoredData();
        idle(1100);
        assertFalse(code.isShown());
        assertTrue(main.findViewById(R.id.otp_not_registered_label).isShown());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        // The home menu item must finish the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        // Takes the main screen through the rest of its lifecycle to destroy it.
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsRestartTheTourAndChangeTheNumber() throws Exception {
        registerPhone();
        // Settings shows the stored phone number as the summary, and the country is needed for the
        // number change below.
        AppPreferences.setPhoneNumber("+44 7700 900123");
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        AppManager.setCountry(AppManager.getCountries().getCountryByIso("GB"));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("+44 7700 900123", preferences.findPreference("phone_number_preference").getSummary());
        assertEquals("1.0", preferences.findPreference("app_version_preference").getSummary());

        ListView list = preferences.getView().findViewById(android.R.id.list);
        // The second list item opens the tour. Proceeding from a tour opened here only finishes it
        // and starts no other screen.
        shadowOf(list).performItemClick(1);
        TourActivity tour = (TourActivity) open(shadowOf(settings).getNextStartedActivity());
        ((ViewPager) tour.findViewById(R.id.pager)).setCurrentItem(2, false);
        idle(100);
        click(tour, R.string.proceed_button);
        assertTrue(tour.isFinishing());
        assertNull(shadowOf(tour).getNextStartedActivity());

        // The first list item opens registration. With GB as the country, "7700900456" is filed as
        // "447700900456".
        shadowOf(list).performItemClick(0);
        Activity registration = open(shadowOf(settings).getNextStartedActivity());
        type((EditText) registration.findViewById(R.id.phone_number_input), "7700900456");
        registration.findViewById(R.id.register_button).performClick();
        Activity submit = open(QueuedWork.awaitNextScreen(registration));
        ((EditText) submit.findViewById(R.id.submit_code_input)).setText(server.smsCode("447700900456"));
        submit.findViewById(R.id.submit_code_button).performClick();
        // The screen that opens after the new code is accepted shows the number-changed toast.
        open(QueuedWork.awaitNextScreen(submit));
        assertEquals(app.getString(R.string.number_changed_message), ShadowToast.getTextOfLatestToast());

        // Once the launch mode turns unregistered, resuming settings must finish it.
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
        controller.pause().resume();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aRegisteredLaunchOpensTheMainScreen() throws Exception {
        // A registered launch with a stored number and country opens MainActivity. The token
        // becomes "+44 7700 900123" without the dial code and spaces, which is "7700900123".
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
        AppPreferences.setPhoneNumber("+44 7700 900123");
        AppPreferences.setCountryIsoCode("GB");
        Intent next = QueuedWork.awaitNextScreen(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NATIONAL, AppManager.getToken());
    }
}
