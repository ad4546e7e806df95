/*
 * Base type for work run by RequestExecutorService: execute performs a blocking call and returns a
 * Response, and getRequestType gives a number that RequestFragment passes back with each callback.
 * It is Serializable so it can travel as an Intent extra.
 */
package net.evvotec.twofactor.requests;

import android.os.ResultReceiver;

import java.io.Serializable;

/**
 * High level requests
 */
public abstract class BaseRequest implements Serializable {

    protected ResultReceiver resultReceiver;

    public void setResultReceiver(ResultReceiver receiver) {
        resultReceiver = receiver;
    }

    /**
     * Implement this function with request realization
     */
    public abstract Response execute();

    public abstract int getRequestType();

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public void cancel() {

    }
}
