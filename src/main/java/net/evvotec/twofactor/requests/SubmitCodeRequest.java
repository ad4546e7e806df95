/*
 * Sends a verification code to TwoFactorService to complete registration. It returns code 0 on
 * success and otherwise an error code chosen from the exception.
 */
package net.evvotec.twofactor.requests;

import java.io.IOException;

import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.services.TwoFactorService;

public class SubmitCodeRequest extends BaseRequest {

    private final static String TAG = SubmitCodeRequest.class.getSimpleName();

    private String code;

    public SubmitCodeRequest(String code) {
        this.code = code;
    }

    /**
     * Send code verification to server
     */
    @Override
    public Response execute() {
        DebugLog.logWithTag(TAG, "execute() [submit code & register soft token]");
        try {
            TwoFactorService.getInstance().verifyRegistration(code);
            return new Response(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Codes come from the server's message text: a wrong code gives 3, a request time the
            // server rejects as out of range gives 7, and any other runtime or I/O failure gives
            // 1.
            if (e.getMessage() != null && e.getMessage().contains("Invalid verification code")) {
                return new Response(3, e.getMessage());
            } else if (e.getMessage() != null && e.getMessage().contains("'Date' or 'x-ts-date' header is not within tolerable range")) {
                return new Response(7, e.getMessage());
            } else {
                return new Response(1, e.getMessage());
            }
        } catch (IOException e) {
            return new Response(1, e.getMessage());
        }
    }

    @Override
    public int getRequestType() {
        // Type 2 lets RequestFragment callbacks tell this request's result apart.
        return 2;
    }

}
