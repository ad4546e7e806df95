package net.evvotec.twofactor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.necam.mobilesecurity.R;

import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.model.Country;
import net.evvotec.twofactor.requests.RegisterPhoneRequest;
import net.evvotec.twofactor.requests.Response;
import net.evvotec.twofactor.ui.widgets.CustomTypefaceSpan;
import net.evvotec.twofactor.util.phone.DigitCountListener;
import net.evvotec.twofactor.util.phone.PhoneNumberWatcher;

public class PhoneRegistrationActivity extends BaseActivity implements DigitCountListener {

  private static final String TAG = PhoneRegistrationActivity.class.getSimpleName();

  private static final int SELECT_COUNTRY_REQUEST = 1;

  private TextView countryLabel;

  private EditText numberInput;

  private Button registerButton;

  private PhoneNumberWatcher numberWatcher;

  public static Intent createIntent(Context context, boolean initialRegistration, boolean second) {
    final Intent intent = new Intent(context, PhoneRegistrationActivity.class);
    intent.putExtra("initial_registration", initialRegistration);
    intent.putExtra("second", second);
    return intent;
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_registration);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    final SpannableString txt = new SpannableString(getString(R.string.phone_registration_activity_caption));
    txt.setSpan(new CustomTypefaceSpan(this, "DINOT-Medium.otf"), 0, txt.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    getSupportActionBar().setTitle(txt);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    countryLabel = (TextView) findViewById(R.id.country_label);
    numberInput = (EditText) findViewById(R.id.phone_number_input);
    registerButton = (Button) findViewById(R.id.register_button);
    numberWatcher = new PhoneNumberWatcher(this);
    countryLabel.setText(AppManager.getCountry().getName());
    // A recreated field gets its text back later, through the watcher, which also sets the button.
    if (savedInstanceState == null) {
      resetNumber();
    } else {
      numberInput.addTextChangedListener(numberWatcher);
    }
    initFragment();
  }

  /**
   * The watcher restores the old text on edits that start inside the prefix, so the field is
   * emptied without it before the new prefix goes in.
   */
  private void resetNumber() {
    numberInput.removeTextChangedListener(numberWatcher);
    numberInput.setText("");
    numberInput.addTextChangedListener(numberWatcher);
    numberInput.setText(AppManager.getCountry().getPhonePrefix());
    numberInput.setSelection(numberInput.length());
  }

  private String getNationalNumber() {
    return numberInput.getText().toString().replaceAll("\\D", "")
        .substring(AppManager.getCountry().getDialCode().length());
  }

  @Override
  public void onDigitCountChanged(int digitCount) {
    registerButton.setEnabled(digitCount > AppManager.getCountry().getDialCode().length());
  }

  public void doSelectCountry(View v) {
    startActivityForResult(SelectCountryActivity.createIntent(this), SELECT_COUNTRY_REQUEST);
  }

  public void doRegisterPhone(View v) {
    requestFragment.executeRequest(this, new RegisterPhoneRequest(AppManager.getCountry().getDialCode(),
        getNationalNumber()), R.string.progress_dialog_text);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == SELECT_COUNTRY_REQUEST && resultCode == Activity.RESULT_OK) {
      countryLabel.setText(AppManager.getCountry().getName());
      resetNumber();
    }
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
  public void onRequestResult(int requestType, Response response) {
    super.onRequestResult(requestType, response);

    switch (response.getCode()) {
      case 0:
        final Country country = AppManager.getCountry();
        AppPreferences.setPhoneNumber(numberInput.getText().toString());
        AppPreferences.setCountryIsoCode(country.getIsoCode());
        AppManager.setToken(getNationalNumber());
        // A new registration drops the old seed, so the app is unregistered until the code is submitted.
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
        startActivity(SubmitCodeActivity.createIntent(this, getIntent().getBooleanExtra("initial_registration", true)));
        finish();
        break;
      case 1:
        createStepFragment(STEP_NO_INTERNET);
        break;
    }
  }
}
