/*
 * Settings screen that shows SettingsFragment as its whole content on a white background, under a
 * styled action bar title. It closes itself each time it resumes while the stored launch mode is
 * unregistered.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import com.necam.mobilesecurity.R;

import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.ui.fragments.SettingsFragment;
import net.evvotec.twofactor.ui.widgets.CustomTypefaceSpan;

public class SettingsActivity extends BaseActivity {

  private static final String TAG = SettingsActivity.class.getSimpleName();

  public static Intent createIntent(Context context) {
    return new Intent(context, SettingsActivity.class);
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Uses the framework fragment manager, not the support one, and fills android.R.id.content, so
    // no layout is set. No RequestFragment is created because initFragment is never called.
    getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    getWindow().getDecorView().setBackgroundColor(Color.WHITE);

    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);
    final SpannableString txt = new SpannableString(getString(R.string.settings_activity_caption));
    txt.setSpan(new CustomTypefaceSpan(this, "DINOT-Medium.otf"), 0, txt.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    getSupportActionBar().setTitle(txt);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
  protected void onResume() {
    super.onResume();

    // Checked on every resume, so if the launch mode becomes unregistered while this screen is in
    // the background, it closes when the user returns.
    if (AppPreferences.getLaunchMode() == LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED) {
      finish();
    }
  }
}
