/*
 * Sends the device's current push token to the server when it differs from the stored one, then
 * stores it. The token comes from the constructor or, when that was null, from GcmUtil.getToken.
 * Nothing is sent unless TwoFactorService exists and reports a registered state.
 */
package net.evvotec.twofactor.requests;

import android.text.TextUtils;

import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.gcm.GcmUtil;
import net.evvotec.twofactor.services.TwoFactorService;

public class PushTokenUpdateRequest extends BaseRequest {

    private final String token;

    public PushTokenUpdateRequest() {
        this(null);
    }

    public PushTokenUpdateRequest(String token) {
        this.token = token;
    }

    @Override
    public int getRequestType() {
        return 7;
    }

    @Override
    public Response execute() {
        try {
            String newToken;

            if (TwoFactorService.getInstance() != null && TwoFactorService.getInstance().isRegistered()) {
                if (this.token == null) {
                    newToken = GcmUtil.getToken();
                } else {
                    newToken = this.token;
                }
                if (newToken != null && newToken.length() > 0) {
                    final String oldToken = AppPreferences.getGcmToken();
                    // Comparing with the stored token avoids a server call when nothing changed.
                    // The token is stored only after updateFirebaseToken returns, so a failed
                    // update keeps the old value and the next run tries again.
                    if (!TextUtils.equals(newToken, oldToken)) {
                        TwoFactorService.getInstance().updateFirebaseToken(newToken);
                        AppPreferences.setGcmToken(newToken);
                    }
                }
            }
            return new Response(0);
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(1, e.getMessage());
        }
    }
}
