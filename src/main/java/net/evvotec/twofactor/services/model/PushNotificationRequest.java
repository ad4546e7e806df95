package net.evvotec.twofactor.services.model;

import lombok.Getter;
import lombok.Setter;

@Getter
public class PushNotificationRequest implements INonceProtectedRequest {
    private String notificationId;
    private long timestamp;
    @Setter
    private String nonce;

    public PushNotificationRequest(String notificationId) {
        this.notificationId = notificationId;
        this.timestamp = System.currentTimeMillis();
    }
}
