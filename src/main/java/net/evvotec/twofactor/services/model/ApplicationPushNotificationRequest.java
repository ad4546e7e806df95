package net.evvotec.twofactor.services.model;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ApplicationPushNotificationRequest implements INonceProtectedRequest {
    private String pushToken;
    private long timestamp;
    @Setter
    private String nonce;

    public ApplicationPushNotificationRequest(String pushToken) {
        this.pushToken = pushToken;
        this.timestamp = System.currentTimeMillis();
    }
}
