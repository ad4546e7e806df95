package net.evvotec.twofactor.requests;

import net.evvotec.twofactor.model.RequestDecision;

public class RequestResponseWithData extends Response {

    private RequestDecision decision;

    /**
     * Success response with code 0. Only this constructor sets the decision, so error responses
     * return null from getDecision.
     */
    public RequestResponseWithData(RequestDecision decision) {
        super(0);
        this.decision = decision;
    }

    public RequestDecision getDecision() {
        return decision;
    }

    public RequestResponseWithData(int code, String message) {
        super(code, message);
    }
}
