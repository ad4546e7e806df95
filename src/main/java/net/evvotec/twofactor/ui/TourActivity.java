/*
 * Introductory tour: a three-page ViewPager with a circle indicator that moves to the next page
 * every ten seconds while the screen is in the foreground. It also has buttons to compose a
 * support email and to proceed. The "after_splash" extra picks the third page's layout. It also
 * decides whether proceeding starts phone registration and sets the launch mode to unregistered,
 * or only closes the tour.
 */
package net.evvotec.twofactor.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.necam.mobilesecurity.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import net.evvotec.twofactor.adapter.FragmentListAdapter;
import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.core.LaunchMode;
import net.evvotec.twofactor.util.analytics.Analytics;
import net.evvotec.twofactor.ui.fragments.LayoutFragment;

public class TourActivity extends FragmentActivity {

  private static final String TAG = TourActivity.class.getSimpleName();

  /**
   * Milliseconds between automatic page turns.
   */
  private static final int AUTOSCROLL_DELAY = 10000;

  // Flag indicating that this activity is opened after splash screen
  private boolean afterSplash;

  // Fragments pager view
  private ViewPager pager;

  // Fragments pager adapter
  private FragmentListAdapter pagerAdapter;

  // A widget showing circles under the pager
  private PageIndicator pagerIndicator;

  // Handler for page autoscroll logic
  private Handler handler = new Handler(Looper.getMainLooper());

  // A runnable which does auto scrolling on every pre-defined delay
  private Runnable autoScrollTask;

  private void setupAutoScroll() {
    autoScrollTask = new Runnable() {
      @Override
      public void run() {
        // Moves forward only while a later page exists; on the last page it stays put but keeps
        // rescheduling itself until onPause removes it.
        if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
          pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
        handler.postDelayed(autoScrollTask, AUTOSCROLL_DELAY);
      }
    };
  }

  private void setupPager() {
    final List<Fragment> fragments = new ArrayList<Fragment>();
    fragments.add(LayoutFragment.newInstance(R.layout.fragment_tour_page1));
    fragments.add(LayoutFragment.newInstance(R.layout.fragment_tour_page2));
    // The first two pages are always the same; only the third page differs between the tour shown
    // after the splash and a tour opened from elsewhere.
    if (afterSplash) {
      fragments.add(LayoutFragment.newInstance(R.layout.fragment_tour_page3));
    } else {
      fragments.add(LayoutFragment.newInstance(R.layout.fragment_tour_page_alt3));
    }
    pagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments);
    pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);
    pagerIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
    pagerIndicator.setViewPager(pager);
  }

  private void composeSupportEmail() {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("message/rfc822");
    // The recipient is prefilled with the address from resources; the message/rfc822 type limits
    // the chooser to apps that handle email.
    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.sales_email_label) });
    try {
      startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_support_email_title)));
    } catch (ActivityNotFoundException ex) {
      // Shown when no installed app can handle the send intent.
      Toast.makeText(this, getResources().getString(R.string.no_email_clients_installed_text), Toast.LENGTH_SHORT)
          .show();
    }
  }

  public void doComposeSupportEmail(View view) {
    composeSupportEmail();
  }

  public void doProceed(View view) {
    DebugLog.logWithTag(TAG, "Proceed button clicked...");
    // Only a tour opened after the splash goes on to registration and marks the app unregistered,
    // so the next launch skips the tour. Otherwise finishing returns to the screen that opened it.
    if (afterSplash) {
      startActivity(PhoneRegistrationActivity.createIntent(this, true, false));
      AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
    }
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Defaults to true when the extra is missing, so the launch is treated as the first-run tour.
    afterSplash = getIntent().getBooleanExtra("after_splash", true);

    setContentView(R.layout.activity_tour);
    setupPager();
    // The runnable must exist before onResume first posts it; onCreate always runs before
    // onResume.
    setupAutoScroll();

    Analytics.logEvent("Tour viewed");
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Auto-scrolling stops while the screen is hidden; onResume posts the task again, starting a
    // full ten-second wait.
    handler.removeCallbacks(autoScrollTask);
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.postDelayed(autoScrollTask, AUTOSCROLL_DELAY);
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

  public static Intent createIntent(Context context, boolean afterSplash) {
    final Intent intent = new Intent(context, TourActivity.class);
    intent.putExtra("after_splash", afterSplash);
    return intent;
  }
}
