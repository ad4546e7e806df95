package net.evvotec.twofactor.services.model;

import lombok.Getter;

@Getter
public class RegistrationVerifyResponse {
    private String totpSeed;
}
