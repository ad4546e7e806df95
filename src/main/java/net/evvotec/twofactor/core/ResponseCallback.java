package net.evvotec.twofactor.core;

public interface ResponseCallback {
    void onError(int statusCode, String message);
}
