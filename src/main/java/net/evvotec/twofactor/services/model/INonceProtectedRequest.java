package net.evvotec.twofactor.services.model;

// A request signed with an HMAC header and sent encrypted once the client holds a key.
public interface INonceProtectedRequest {
    long getTimestamp();

    String getNonce();

    void setNonce(String nonce);
}
