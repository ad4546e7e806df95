/*
 * Shows or hides the soft keyboard for a given view, and does nothing when the view is null.
 */
package net.evvotec.twofactor.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A helper class to show/hide keyboard on demand
 */
public class KeyboardUtils {

    public static void setKeyboardVisible(View view, boolean show) {
        if (view == null) {
            return;
        }

        final InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes by the view's window token, so the view only needs to belong to the
            // window that owns the keyboard.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
