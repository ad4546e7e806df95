/*
 * Packs a message dialog's id, texts and icon resource into a Bundle under fixed keys that
 * subclasses read back when they build the dialog.
 */
package net.evvotec.twofactor.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class BaseMessageDialogFragment extends DialogFragment {

    /**
     * Each key must match the one its subclass reads in onCreateDialog, and null button texts are
     * stored as given.
     */
    protected static Bundle buildArguments(int dialogId, String title, String message, String positiveBtnText, String negativeBtnText, int drawableId) {
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("pos_btn_text", positiveBtnText);
        args.putString("neg_btn_text", negativeBtnText);
        args.putInt("icon_resource", drawableId);
        return args;
    }

}
