/*
 * Verification code screen: the user types the code sent to the saved phone number and submits it,
 * or asks for it to be sent again. Both actions go through the base class's RequestFragment with a
 * progress dialog. Results arrive in onRequestResult, which shows a toast for a resend, shows an
 * error dialog, or marks the app as registered and opens the main screen. onCreate sets up the
 * views first, then calls initFragment so requests have a fragment to run on.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.necam.mobilesecurity.R;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.core.KeyboardUtils;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.requests.RegisterPhoneRequest;
import net.evvotec.twofactor.requests.Response;
import net.evvotec.twofactor.requests.SubmitCodeRequest;
import net.evvotec.twofactor.ui.widgets.CustomTypefaceSpan;

public class SubmitCodeActivity extends BaseActivity {

  private static final String TAG = SubmitCodeActivity.class.getSimpleName();

  private TextView label;

  private EditText codeInput;

  private Button submitButton;

  private void initViews() {
    label = (TextView) findViewById(R.id.submit_code_label);
    // Puts the phone number saved in preferences into the label's format string.
    label.setText(String.format(getString(R.string.submit_code_label), AppPreferences.getPhoneNumber()));
    codeInput = (EditText) findViewById(R.id.submit_code_input);
    submitButton = (Button) findViewById(R.id.submit_code_button);
    codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Submits on the IME Done action or a hardware Enter key press, but only while the button
        // is enabled; the text watcher ties that to a non-empty code.
        if (submitButton.isEnabled()
            && (actionId == EditorInfo.IME_ACTION_DONE || (event != null
            && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
          doSubmitCode(v);
          return true;
        }
        return false;
      }
    });
    codeInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button is enabled exactly when the input holds at least one character.
        submitButton.setEnabled(s.length() > 0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  public void doResendCode(View v) {
    // Resending registers the phone again with the current country's dial code and the token held
    // by AppManager.
    requestFragment.executeRequest(this, new RegisterPhoneRequest(AppManager.getCountry().getDialCode(),
        AppManager.getToken()), R.string.progress_dialog_text);
  }

  public void doSubmitCode(View v) {
    // Sends the input text as typed; the enabled check already rules out an empty code.
    requestFragment.executeRequest(this, new SubmitCodeRequest(codeInput.getText().toString()),
        R.string.progress_dialog_text);
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_submit_code);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    final SpannableString txt = new SpannableString(getString(R.string.verification_activity_caption));
    txt.setSpan(new CustomTypefaceSpan(this, "DINOT-Medium.otf"), 0, txt.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    getSupportActionBar().setTitle(txt);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    initViews();
    initFragment();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Hides the soft keyboard whenever the screen goes into the background.
    KeyboardUtils.setKeyboardVisible(codeInput, false);
  }

  /**
   * openMainScreen reads initialRegistration back to decide the second flag it passes to
   * MainActivity.
   */
  public static Intent createIntent(Context context, boolean initialRegistration) {
    final Intent intent = new Intent(context, SubmitCodeActivity.class);
    intent.putExtra("initial_registration", initialRegistration);
    return intent;
  }

  /**
   * The base class handles codes 5 and 7 first; this method adds codes 0 to 3. Request type 1 is
   * treated as a resend and 2 as a submission.
   */
  @Override
  public void onRequestResult(int requestType, Response response) {
    // The base mapping runs first, so codes 5 and 7 show their dialogs even though this switch
    // does not list them.
    super.onRequestResult(requestType, response);

    DebugLog.logWithTag(TAG, "onRequestFinished()");

    switch (response.getCode()) {
      case 0:
        if (requestType == 1) {
          Toast.makeText(this, R.string.code_resent_message, Toast.LENGTH_SHORT).show();
        } else if (requestType == 2) {
          openMainScreen(true);
        }
        break;
      case 1:
        // Code 1 shows the same no-internet dialog that the base class uses for code 5.
        createStepFragment(STEP_NO_INTERNET);
        break;
      case 2:
        // Code 2 still registers the app and opens the main screen, but with validated set to
        // false.
        openMainScreen(false);
        break;
      case 3:
        createStepFragment(STEP_INVALID_CODE);
        break;
    }
  }

  private void openMainScreen(boolean validated) {
    // The launch mode is saved as registered before leaving, so the next start from the splash
    // screen goes straight to the main screen.
    AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_REGISTERED);
    AppPreferences.setAppRegistrationVersion(21);

    // The extra defaults to true when absent, so the flag is false unless the intent said this is
    // not an initial registration; for example, createIntent(context, false) leads to true here.
    final Intent intent = MainActivity.createIntent(this, validated,
        !getIntent().getBooleanExtra("initial_registration", true));
    startActivity(intent);
    finish();
  }
}
