package net.evvotec.twofactor.services.model;

import lombok.Getter;

@Getter
public class Nonce {
    private String nonce;
    private String serverCode;

    public Nonce(String nonce) {
        this.nonce = nonce;
    }
}
