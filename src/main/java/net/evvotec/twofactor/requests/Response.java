/*
 * Serializable request result carrying an integer code, with 0 for success, returned through the
 * result Bundle. The two-argument constructor also logs its message to analytics, and setMessage
 * stores nothing unless a subclass overrides it.
 */
package net.evvotec.twofactor.requests;

import java.io.Serializable;

import net.evvotec.twofactor.util.analytics.Analytics;

public class Response implements Serializable {

    private int code;

    public Response(int code) {
        setCode(code);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Response(int code, String message) {
        this(code);
        setMessage(message);
        Analytics.logTelesignError(message);
    }

    public void setMessage(String message) {
        //Nothing by default
    }

}
