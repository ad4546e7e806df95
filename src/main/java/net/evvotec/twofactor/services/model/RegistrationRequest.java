package net.evvotec.twofactor.services.model;

import lombok.Getter;
import lombok.Setter;

@Getter
public class RegistrationRequest implements INonceProtectedRequest {
    private String clientId;
    private String phoneNumber;
    private RegistrationMode registrationMode;
    private String languageCode;
    private long timestamp;
    @Setter
    private String nonce;

    public RegistrationRequest(String clientId, String phoneNumber, RegistrationMode registrationMode, String languageCode) {
        this.clientId = clientId;
        this.phoneNumber = phoneNumber;
        this.registrationMode = registrationMode;
        this.languageCode = languageCode;
        this.timestamp = System.currentTimeMillis();
    }
}
