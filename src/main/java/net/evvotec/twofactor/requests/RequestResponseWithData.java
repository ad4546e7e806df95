package net.evvotec.twofactor.requests;

import net.evvotec.twofactor.model.RequestDecision;

public class RequestResponseWithData extends Response {

    private RequestDecision notification;

    /**
     * Success response with code 0. Only this constructor sets the decision, so error responses
     * return null from getNotification.
     */
    public RequestResponseWithData(RequestDecision notification) {
        super(0);
        this.notification = notification;
    }

    public RequestDecision getNotification() {
        return notification;
    }

    public RequestResponseWithData(int code, String message) {
        super(code, message);
    }
}
