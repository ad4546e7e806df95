package net.evvotec.twofactor.services.model;

import lombok.Getter;

@Getter
public class PushNotificationResponse {
    private Boolean registrationRequired;
    private String phoneNumber;
}
