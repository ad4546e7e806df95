/*
 * Startup screen. On each resume it loads the country data in the background, picks the current
 * country and, for a registered install, derives the token from the saved phone number. It then
 * waits one second and, depending on the stored launch mode, opens the tour, phone registration or
 * the main screen, then finishes. Every resume also queues a push token update request. Pausing
 * cancels the load and any pending navigation, so the sequence starts over on the next resume.
 */
package net.evvotec.twofactor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.necam.mobilesecurity.R;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.util.analytics.Analytics;
import net.evvotec.twofactor.model.Country;
import net.evvotec.twofactor.requests.PushTokenUpdateRequest;
import net.evvotec.twofactor.requests.RequestLauncher;
import net.evvotec.twofactor.utils.json.Countries;
import net.evvotec.twofactor.utils.json.JsonUtils;

public class SplashScreenActivity extends Activity {
  private static final String TAG = SplashScreenActivity.class.getSimpleName();
  private InitDataTask loadTask;
  private Handler uiHandler;
  private Runnable navigateTask;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    uiHandler = new Handler();
    navigateTask = new Runnable() {
      @Override
      public void run() {
        navigateNext();
      }
    };
  }

  @Override
  protected void onPause() {
    super.onPause();
    // A cancelled AsyncTask does not run onPostExecute, so no navigation is posted after a pause.
    loadTask.cancel(true);
    uiHandler.removeCallbacks(navigateTask);
  }

  @Override
  protected void onResume() {
    super.onResume();
    loadTask = new InitDataTask();
    loadTask.execute();

    RequestLauncher.enqueueRequest(this, RequestLauncher.nextRequestId(), new PushTokenUpdateRequest(), null);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.startSession(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    Analytics.endSession(this);
  }

  private class InitDataTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      Countries data = JsonUtils.getCountriesData(SplashScreenActivity.this);
      AppManager.setCountries(data, getResources(), getPackageName(), SplashScreenActivity.this);
      // The country comes from the saved ISO code, or from the SIM when no code is saved.
      AppManager.setCountry(findCountry(data, AppPreferences.getCountryIsoCode()));

      if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED) {
        final String phoneNumber = AppPreferences.getPhoneNumber();
        try {
          if (!TextUtils.isEmpty(phoneNumber)) {
            // Spaces and dashes are removed, then the dial code plus one more leading character is
            // dropped. For example, "+44 20-1234" with dial code "44" becomes "+44201234", and
            // substring(3) gives "201234".
            AppManager.setToken(phoneNumber.replaceAll(" ", "").replaceAll("-", "")
                .substring(AppManager.getCountry().getDialCode().length() + 1));
          }
        } catch (StringIndexOutOfBoundsException e) {
          // A number shorter than the part being dropped lands here; the token stays unset and
          // startup continues.
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // Navigation waits 1000 ms after loading finishes; onPause removes this callback if the
      // screen is left first.
      uiHandler.postDelayed(navigateTask, 1000);
    }

    private Country findCountry(Countries data, String isoCode) {
      if (isoCode == null || isoCode.isEmpty()) {
        isoCode = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
      }
      DebugLog.logWithTag(TAG, "Sim country ISO code: " + isoCode);
      // Returns null when neither preferences nor the SIM give an ISO code, or when the country
      // data failed to load.
      return (isoCode == null || "".equalsIgnoreCase(isoCode) || data == null) ? null : data.getCountryByIso(isoCode);
    }
  }

  private void navigateNext() {
    switch (AppPreferences.getLaunchMode()) {
      case APPLICATION_LAUNCH_MODE_FIRST_LAUNCH:
        startActivity(TourActivity.createIntent(this, true));
        break;
      case APPLICATION_LAUNCH_MODE_UNREGISTERED:
        startActivity(PhoneRegistrationActivity.createIntent(this, true, false));
        break;
      case APPLICATION_LAUNCH_MODE_REGISTERED:
        // The main screen is told whether a soft token is configured.
        startActivity(MainActivity.createIntent(this, AppPreferences.isSoftTokenConfigured(), false));
        break;
    }
    // Finishing takes the splash off the back stack, so pressing Back on the next screen does not
    // return here.
    finish();
  }

  public static Intent createIntent(Context context) {
    return new Intent(context, SplashScreenActivity.class);
  }
}
