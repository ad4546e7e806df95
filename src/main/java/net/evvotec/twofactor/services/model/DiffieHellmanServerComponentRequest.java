package net.evvotec.twofactor.services.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DiffieHellmanServerComponentRequest {
    private String applicationName;
}
