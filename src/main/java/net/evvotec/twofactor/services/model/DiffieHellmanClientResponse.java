package net.evvotec.twofactor.services.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DiffieHellmanClientResponse {
    private String keyExchangeUuid;
    private String clientComponent;
}
