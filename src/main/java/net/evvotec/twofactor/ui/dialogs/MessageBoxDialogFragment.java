/*
 * Shows a non-cancelable alert with one positive button and tells the host activity which dialog
 * was confirmed. newInstance stores the dialog id, texts and icon as arguments, and onCreateDialog
 * reads them back to build the AlertDialog. onAttach binds the activity as the ResultListener and
 * onDetach clears it, so a click reaches a listener only while the fragment is attached.
 */
package net.evvotec.twofactor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageBoxDialogFragment extends BaseMessageDialogFragment {

    private MessageBoxDialogFragment.ResultListener listener;


    @Override
    public void onDetach() {
        this.listener = null;

        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // Final so the click listener below can pass it to onResult.
        final int dialogID = args.getInt("dialog_id");
        String title = args.getString("title");
        String message = args.getString("message");
        String positiveBtnText = args.getString("pos_btn_text");
        int iconRes = args.getInt("icon_resource");

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(title);
        dlgBuilder.setIcon(iconRes);
        dlgBuilder.setMessage(message);
        dlgBuilder.setCancelable(false);

        // The builder flag alone does not stop a DialogFragment from being dismissed by back or an
        // outside touch, because the fragment flag governs that. Both are set, so the user can
        // close it only with the positive button.
        setCancelable(false);

        dlgBuilder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onResult(dialogID);
                }
            }

        });

        return dlgBuilder.create();
    }

    public static MessageBoxDialogFragment newInstance(int dialogID, String title, String message, String positiveBtnText, int iconRes) {
        MessageBoxDialogFragment dialog = new MessageBoxDialogFragment();
        // The negative button text is passed as null and is never read by onCreateDialog.
        dialog.setArguments(buildArguments(dialogID, title,
                message, positiveBtnText, null, iconRes));
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // check that the module that wants to be notified about dialog is implementing result listener interface
        try {
            listener = (MessageBoxDialogFragment.ResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessageBoxDialogFragment.ResultListener interface");
        }
    }

    public interface ResultListener {
        void onResult(int dialogId);
    }
}
