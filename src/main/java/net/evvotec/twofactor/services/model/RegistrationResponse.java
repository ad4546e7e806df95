package net.evvotec.twofactor.services.model;

import lombok.Getter;

@Getter
public class RegistrationResponse {
    private String authenticationCode;
}
