/*
 * Reformats an editable phone number field with libphonenumber's as-you-type formatter after each
 * edit, then reports the digit count to an optional listener. beforeTextChanged records the text
 * and where the edit starts. onTextChanged skips the next formatting pass when the inserted text
 * has a separator. afterTextChanged rebuilds the whole text, forces a leading '+', restores the
 * cursor, undoes edits that start inside the country prefix and pads a prefix-only text. The
 * formatting flag keeps the watcher's own changes, which fire these callbacks again, from being
 * handled as user edits.
 */
package net.evvotec.twofactor.util.phone;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import net.evvotec.twofactor.AppManager;

/**
 * This class formats the contents of a TextView as a telephone number.
 */
public class PhoneNumberWatcher implements TextWatcher {

    private AsYouTypeFormatter formatter;

    private boolean formatting = false;

    private boolean suppressChange;

    private String previousText;

    private int previousSelection;

    private DigitCountListener listener;

    public PhoneNumberWatcher(String countryCode) {
        if (countryCode == null) {
            throw new IllegalArgumentException();
        }

        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    /**
     * Uses the default locale's country, e.g. "US", as the region.
     */
    public PhoneNumberWatcher(DigitCountListener listener) {
        this(Locale.getDefault().getCountry());

        this.listener = listener;
    }

    /**
     * Feeds the non-separator characters of the text into the formatter,
     * remembering the position of the character before the cursor.
     */
    private String formatNumber(CharSequence text, int cursor) {
        // Feeds each non-separator one step late, so once the loop passes cursor - 1 the next feed
        // remembers its position. For example, "123" with cursor 3 feeds '1' and '2' plainly and
        // feeds '3' with its position remembered; with "12 3" and cursor 3, the '2' before the
        // space is remembered. Returns null when the text has no non-separators.
        int indexOfCursor = cursor - 1;

        String formatted = null;

        formatter.clear();

        char nextChar;
        boolean nextIsCursor = false;
        char lastNonSeparator = 0;

        for (int i = 0, count = text.length(); i < count; i++) {

            nextChar = text.charAt(i);

            if (PhoneNumberUtils.isNonSeparator(nextChar)) {

                if (lastNonSeparator != 0) {
                    formatted = formatDigit(lastNonSeparator, nextIsCursor);
                    nextIsCursor = false;
                }

                lastNonSeparator = nextChar;
            }

            if (i == indexOfCursor) {
                nextIsCursor = true;
            }
        }

        if (lastNonSeparator != 0) {
            formatted = formatDigit(lastNonSeparator, nextIsCursor);
        }

        return formatted;
    }

    private String formatDigit(char lastNonSeparator, boolean atCursor) {
        return atCursor ? formatter.inputDigitAndRememberPosition(lastNonSeparator) : formatter.inputDigit(lastNonSeparator);
    }

    private void resetFormatter() {
        // Makes the next afterTextChanged return at once, so text that arrived with separators,
        // such as a paste, is left as entered for that one change.
        suppressChange = true;
        formatter.clear();
    }

    private boolean containsSeparator(CharSequence text, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (!PhoneNumberUtils.isNonSeparator(text.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized void afterTextChanged(Editable text) {

        if (suppressChange) {
            suppressChange = false;
            return;
        }

        if (!formatting) {
            String formatted = formatNumber(text, Selection.getSelectionEnd(text));
            if (formatted != null) {

                int rememberedPos = formatter.getRememberedPosition();

                formatting = true;
                text.replace(0, text.length(), formatted, 0, formatted.length());

                // An inserted '+' shifts every position by one, so the remembered cursor is
                // applied only when the text still equals the formatter output.
                if (text.charAt(0) != '+') {
                    text.insert(0, "+");
                }
                if (formatted.equals(text.toString())) {
                    Selection.setSelection(text, rememberedPos);
                }
                formatting = false;
            }

            // Keep the country prefix from being edited or removed
            final int prefix = AppManager.getCountry().getPhonePrefix().length();
            // The length check lets edits to an empty or one-character field through; prefix is,
            // for example, 2 for "+1".
            if (previousText.length() > 1 && previousSelection <= prefix) {
                formatting = true;
                text.clear();
                text.append(previousText);
                formatting = false;
            }

            // If only prefix-length text remains, a space follows it, as the formatter writes after
            // the country code. Example: prefix "+1" and text "+1" become "+1 ".
            if (text.length() == prefix) {
                formatting = true;
                text.insert(prefix, " ");
                formatting = false;
            }


            if (listener != null) {
                // Strips every non-digit before counting, so "+1 555-123" reports 7.
                listener.onDigitCountChanged(text.toString().replaceAll("[\\D.]", "").length());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting && !suppressChange) {
            previousText = s.toString();
            previousSelection = start;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!formatting && !suppressChange) {
            if (count > 0) {

                if (containsSeparator(s, start, count)) {
                    resetFormatter();
                }
            }
        }
    }
}
