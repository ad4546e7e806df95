/*
 * Shows the current one-time code and a countdown to the next one, refreshed once a second by a
 * Timer that onResume starts and onPause cancels. Each tick in updateCode reads the clock, sets
 * the countdown and asks TwoFactorService for a code. It then swaps between the code views and the
 * not-registered label on the UI thread, passes the code to the host's ICallback and logs an
 * analytics event when the 30-second step changes.
 */
package net.evvotec.twofactor.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.necam.mobilesecurity.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.util.analytics.Analytics;
import net.evvotec.twofactor.services.TwoFactorService;
import net.evvotec.twofactor.ui.widgets.RoundTimerIndicator;

public class GenerateCodeFragment extends Fragment {

    /**
     * Receives every tick's code, including null when the service returns none, and is called from
     * the timer thread.
     */
    public interface ICallback {
        void onCodeGenerated(Integer newCode);
    }

    private static final String TAG = GenerateCodeFragment.class.getSimpleName();

    private ICallback callback;
    private RoundTimerIndicator timerIndicator;
    private TextView codeValueLabel;
    private TextView otpLabel;
    private TextView notRegisteredLabel;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Tracks which group of views is showing, so visibility changes only when a tick switches
     * between a code and null. Starting true means the first null code hides the code views.
     */
    private boolean codeVisible = true;

    /**
     * The 30-second step seen by the last tick, 0 before the first one.
     */
    private long lastStep;

    public static GenerateCodeFragment newInstance() {
        return new GenerateCodeFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        DebugLog.logWithTag(TAG, "onDetach()");

        callback = null;

        super.onDetach();

    }

    @Override
    public void onResume() {
        // Cancels a timer left from an earlier resume so only one timer ticks.
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
        }

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                updateCode();
            }
        };

        // A delay of 0 runs the first tick at once, then every 1000 ms on the Timer's own thread.
        timer.schedule(timerTask, 0, 1000);

        super.onResume();
    }

    @Override
    public void onPause() {
        // A cancelled Timer cannot be scheduled again, which is why onResume builds fresh ones.
        timer.cancel();
        timerTask.cancel();

        super.onPause();
    }

    private void updateCode() {

        Calendar time = Calendar.getInstance();
        int seconds = time.get(Calendar.SECOND);
        // Counts down the seconds left in the current 30-second window: at second 45, 45 % 30 = 15
        // gives 15; second 0 gives 30 and second 29 gives 1.
        timerIndicator.setProgress(30 - (seconds % 30));
        final Integer code = TwoFactorService.getInstance().generateTotpCode();

        if (getActivity() != null) {


            getActivity().runOnUiThread(new Runnable() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run() {

                    if (null != code) {
                        if (!codeVisible) {
                            codeVisible = true;
                            otpLabel.setVisibility(View.VISIBLE);
                            codeValueLabel.setVisibility(View.VISIBLE);
                            timerIndicator.setVisibility(View.VISIBLE);
                            notRegisteredLabel.setVisibility(View.GONE);
                        }

                        // Zero-pads to six digits, so 4217 is shown as 004217.
                        codeValueLabel.setText(String.format("%06d", code));
                    } else {
                        if (codeVisible) {
                            codeVisible = false;
                            otpLabel.setVisibility(View.GONE);
                            codeValueLabel.setVisibility(View.GONE);
                            timerIndicator.setVisibility(View.GONE);
                            notRegisteredLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Runs on the timer thread right after posting the UI update, so the callback may get
            // the code before the label shows it.
            callback.onCodeGenerated(code);
        }

        // Logged on the first tick of each new 30-second step, when the code changes, even if a
        // drifting tick skips the step's first second.
        long step = time.getTimeInMillis() / 30000L;
        // The step counts whole 30-second periods since the epoch: 89999 ms gives 2 and 90000 ms
        // gives 3, so those two ticks log one event. A lastStep of 0 skips logging on the very
        // first tick.
        if (lastStep != 0 && step != lastStep) {
            Analytics.logEvent("Code changed");
        }
        // Kept across onPause and onResume, so the first tick after resuming in a later step logs
        // a change too.
        lastStep = step;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.code_generate_fragment, container, false);

        timerIndicator = (RoundTimerIndicator) root.findViewById(R.id.round_timer_indicator);
        timerIndicator.setProgressListener(new RoundTimerIndicator.ProgressListener() {
            @Override
            public void onColorChanged(final int color) {
                // Posted to the UI thread because the indicator's progress is set from the timer
                // thread in updateCode.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        codeValueLabel.setTextColor(color);
                    }
                });
            }
        });

        otpLabel = (TextView) root.findViewById(R.id.otp_label);
        notRegisteredLabel = (TextView) root.findViewById(R.id.otp_not_registered_label);
        codeValueLabel = (TextView) root.findViewById(R.id.otp_value_label);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        DebugLog.logWithTag(TAG, "onAttach()");

        super.onAttach(activity);

        try {
            callback = (ICallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GenerateCodeFragment.ICallback interface");
        }
    }

}
