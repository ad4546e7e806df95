package net.evvotec.twofactor.services.model;

import lombok.Getter;
import lombok.Setter;

@Getter
public class RegistrationVerifyRequest implements INonceProtectedRequest {
    private String clientId;
    private String authenticationCode;
    private String firebaseId;
    private ApplicationDetails applicationDetails;
    private DeviceDetails deviceDetails;
    private long timestamp;
    @Setter
    private String nonce;

    public RegistrationVerifyRequest(String clientId, String authenticationCode, String firebaseId,
            ApplicationDetails applicationDetails, DeviceDetails deviceDetails) {
        this.clientId = clientId;
        this.authenticationCode = authenticationCode;
        this.firebaseId = firebaseId;
        this.applicationDetails = applicationDetails;
        this.deviceDetails = deviceDetails;
        this.timestamp = System.currentTimeMillis();
    }
}
