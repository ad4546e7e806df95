/*
 * Shared base for screens that send requests. It owns a RequestFragment with no UI, found or added
 * under the subclass's getTag(), and maps request result codes to error dialogs through
 * createStepFragment. It keeps the AppManager country list across recreation through the
 * "app_data" bundle entry, and it opens and closes an analytics session on start and stop. A
 * subclass calls initFragment in onCreate before it sends any request; an override of
 * onRequestResult that calls super keeps the shared error dialogs.
 */
package net.evvotec.twofactor.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.util.analytics.Analytics;
import net.evvotec.twofactor.requests.RequestFragment;
import net.evvotec.twofactor.requests.Response;
import net.evvotec.twofactor.ui.dialogs.MessageBoxDialogFragment;
import net.evvotec.twofactor.ui.dialogs.MessageDialogs;
import net.evvotec.twofactor.utils.json.Countries;

public abstract class BaseActivity extends AppCompatActivity
    implements RequestFragment.RequestCallback, MessageBoxDialogFragment.ResultListener {

  /**
   * Step ids accepted by createStepFragment; each one selects a single message dialog.
   */
  protected static final int STEP_NO_INTERNET = 1;
  protected static final int STEP_TIME_STAMP_ERROR = 2;
  protected static final int STEP_INVALID_CODE = 3;
  protected static final int STEP_DETAILED_TIME_STAMP_ERROR = 4;
  protected static final int STEP_NETWORK_ERROR = 5;

  /**
   * {@link RequestFragment} controller.
   */
  protected RequestFragment requestFragment;

  /**
   * Fragment tag that initFragment uses to find or add this screen's RequestFragment.
   */
  protected abstract String getTag();

  @Override
  public void onRequestStarted(int requestType) {
  }

  @Override
  public void onRequestResult(int requestType, Response response) {
    // Only response codes 5 and 7 are handled here; every other code is left to subclasses.
    switch (response.getCode()) {
      case 5:
        createStepFragment(STEP_NO_INTERNET);
        break;
      case 7:
        createStepFragment(STEP_DETAILED_TIME_STAMP_ERROR);
        break;
    }
  }

  @Override
  public void onProgress(int requestType, int progress) {
  }

  @Override
  public void onResult(int tag) {
  }

  /**
   * Shows the dialog for the given step and returns it; an unknown step shows nothing and returns
   * null.
   */
  protected DialogFragment createStepFragment(int step) {
    switch (step) {
      case STEP_INVALID_CODE:
        return MessageDialogs.showInvalidCodeError(this);
      case STEP_NO_INTERNET:
        return MessageDialogs.showNoInternetError(this);
      case STEP_NETWORK_ERROR:
        return MessageDialogs.showNetworkError(this);
      case STEP_DETAILED_TIME_STAMP_ERROR:
        return MessageDialogs.showDetailedTimestampError(this);
      case STEP_TIME_STAMP_ERROR:
        return MessageDialogs.showTimestampError(this);
    }
    return null;
  }

  protected void initFragment() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // Looking up by tag first reuses a RequestFragment already attached after recreation instead
    // of adding a second one; requestFragment stays null until this method runs.
    requestFragment = (RequestFragment) fragmentManager.findFragmentByTag(getTag());
    if (requestFragment == null) {
      requestFragment = new RequestFragment();
      final FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(requestFragment, getTag());
      transaction.commit();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the activity is recreated, the country data saved by onSaveInstanceState is handed back
    // to AppManager.
    if (savedInstanceState != null) {
      AppManager.setCountries((Countries) savedInstanceState.getSerializable("app_data"), getResources(),
          getPackageName(), this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("app_data", AppManager.getCountries());
    super.onSaveInstanceState(outState);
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
}
