/*
 * Callback told how many digits a watched phone number holds.
 */
package net.evvotec.twofactor.util.phone;

public interface DigitCountListener {
    void onDigitCountChanged(int digitCount);
}
