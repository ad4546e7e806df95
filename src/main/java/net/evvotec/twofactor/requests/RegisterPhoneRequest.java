/*
 * Registers a phone number in manual mode with TwoFactorService, first clearing the data that
 * service had stored. It tries to fetch a push token first; if that fails or yields an empty
 * token, registration goes ahead without one.
 */
package net.evvotec.twofactor.requests;

import android.text.TextUtils;
import android.util.Log;

import net.evvotec.twofactor.core.AppPreferences;
import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.gcm.GcmUtil;
import net.evvotec.twofactor.services.TwoFactorService;
import net.evvotec.twofactor.services.model.RegistrationMode;

public class RegisterPhoneRequest extends BaseRequest {

    private final static String TAG = RegisterPhoneRequest.class.getSimpleName();

    private String phoneNumber, countryCode, pushId = "";

    public RegisterPhoneRequest(String countryCode, String phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public Response execute() {
        DebugLog.logWithTag(TAG, "execute() [try to register on GCM and receive devicePushId]");
        try {
            // A failed token fetch is logged and registration still proceeds. getToken itself
            // returns null on failure, and the empty check below treats that like having no token.
            pushId = GcmUtil.getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TwoFactorService.getInstance().clearStoredData();
            if (TextUtils.isEmpty(pushId)) {
                TwoFactorService.getInstance().register(countryCode, phoneNumber, null, RegistrationMode.manual);
            } else {
                TwoFactorService.getInstance().register(countryCode, phoneNumber, pushId, RegistrationMode.manual);
                // The token is saved only after register returns, so a later
                // PushTokenUpdateRequest sees it as current and does not resend it.
                AppPreferences.setGcmToken(pushId);
            }
            return new Response(0);
        } catch (Throwable e) {
            Log.e(TAG, "Error registering phone", e);
            return new Response(1, e.getMessage());
        }
    }

    @Override
    public int getRequestType() {
        return 1;
    }
}
