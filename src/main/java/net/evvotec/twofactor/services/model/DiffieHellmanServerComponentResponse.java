package net.evvotec.twofactor.services.model;

import lombok.Getter;

@Getter
public class DiffieHellmanServerComponentResponse {
    private String keyExchangeUuid;
    private String serverComponent;
}
