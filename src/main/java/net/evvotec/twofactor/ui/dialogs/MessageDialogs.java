/*
 * Builds and shows the app's standard error message boxes. Each public method creates a
 * MessageBoxDialogFragment with its own fixed dialog id, an empty title, a localized message, the
 * localized OK text for the button and icon 0. It adds the fragment through showDialog and returns
 * it to the caller. The id is what the host activity's ResultListener receives when OK is pressed:
 * 1 network error, 2 no internet, 3 invalid code, 4 timestamp error, 5 detailed timestamp error.
 */
package net.evvotec.twofactor.ui.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.necam.mobilesecurity.R;

public class MessageDialogs {

    /**
     * Shows detailed dialog error;
     * @param activity Activity
     * @return Dialog
     */
    public static DialogFragment showDetailedTimestampError(FragmentActivity activity) {
        DialogFragment dialog = MessageBoxDialogFragment.newInstance(
                5,
                "",
                activity.getString(R.string.incorrect_timestamp_detailed_dialog_message),
                activity.getString(R.string.alert_dialog_ok),
                0);
        showDialog(activity, dialog);
        // The returned fragment may not be showing yet, because a committed transaction runs later
        // on the main thread.
        return dialog;
    }

    /**
     * Shows Incorrect timestamp error dialog.
     * @param activity Activity
     * @return Dialog
     */
    public static DialogFragment showTimestampError(FragmentActivity activity) {
        DialogFragment dialog = MessageBoxDialogFragment.newInstance(
                4,
                "",
                activity.getString(R.string.incorrect_timestamp_dialog_message),
                activity.getString(R.string.alert_dialog_ok),
                0);
        showDialog(activity, dialog);
        return dialog;
    }

    /**
     * Shows Invalid auth code error dialog.
     * @param activity Activity
     * @return Dialog
     */
    public static DialogFragment showInvalidCodeError(FragmentActivity activity) {
        DialogFragment dialog = MessageBoxDialogFragment.newInstance(
                3,
                "",
                activity.getString(R.string.invalid_code_dialog_message),
                activity.getString(R.string.alert_dialog_ok),
                0);
        showDialog(activity, dialog);
        return dialog;
    }

    /**
     * Shows network error dialog.
     * @param activity Activity
     * @return Dialog
     */
    public static DialogFragment showNetworkError(FragmentActivity activity) {
        DialogFragment dialog = MessageBoxDialogFragment.newInstance(
                1,
                "",
                activity.getString(R.string.network_error_dialog_text),
                activity.getString(R.string.alert_dialog_ok),
                0);
        showDialog(activity, dialog);
        return dialog;
    }

    /**
     * Shows no internet error dialog.
     * @param activity Activity
     * @return Dialog
     */
    public static DialogFragment showNoInternetError(FragmentActivity activity) {
        DialogFragment dialog = MessageBoxDialogFragment.newInstance(
                2,
                "",
                activity.getString(R.string.no_internet_dialog_message),
                activity.getString(R.string.alert_dialog_ok),
                0);

        showDialog(activity, dialog);
        return dialog;
    }

    /**
     * Every dialog is added under the same tag, and add does not remove an earlier one, so several
     * can be on screen at once. commitAllowingStateLoss lets this run even after the activity has
     * saved its state, at the cost that the transaction can be lost if the activity is later
     * restored.
     */
    private static void showDialog(FragmentActivity activity, DialogFragment dialog) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialog, "dialog_tag");
        ft.commitAllowingStateLoss();
    }

}
