/*
 * Sends the user's decision on a push notification to the verification server through
 * TwoFactorService, along with the notification id and phone number given at construction. On
 * success it returns a RequestResponseWithData carrying the decision. On failure it returns one
 * with an error code and no decision.
 */
package net.evvotec.twofactor.requests;

import android.util.Log;

import java.io.IOException;

import net.evvotec.twofactor.core.DebugLog;
import net.evvotec.twofactor.model.RequestDecision;
import net.evvotec.twofactor.services.TwoFactorService;

public class NotificationResponseRequest extends BaseRequest {

    private static final String TAG = NotificationResponseRequest.class.getSimpleName();

    private RequestDecision decision;
    private String notificationId, phoneNumber;

    public NotificationResponseRequest(String notificationId, String phoneNumber, RequestDecision decision) {
        this.notificationId = notificationId;
        this.phoneNumber = phoneNumber;
        this.decision = decision;
    }

    /**
     * send notification to verification server
     */
    @Override
    public Response execute() {
        DebugLog.logWithTag(TAG, "execute() [try to send notification response by id]");
        try {
            TwoFactorService.getInstance().handleNotificationResponse(notificationId, decision, phoneNumber);
            return new RequestResponseWithData(decision);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error sending push notification response", e);
            // An unknown or stale notification id is recognised by the server's message text and
            // mapped to code 6; any other runtime or I/O failure gives code 1.
            if (e.getMessage() != null && e.getMessage().contains("Invalid Request: notification_id")) {
                return new RequestResponseWithData(6, e.getMessage());
            } else {
                return new RequestResponseWithData(1, e.getMessage());
            }
        } catch (IOException e) {
            return new RequestResponseWithData(1, e.getMessage());
        }
    }

    @Override
    public int getRequestType() {
        // Type 5 identifies this request's results in RequestFragment callbacks.
        return 5;
    }
}
