package net.evvotec.twofactor.services.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

// The client half of the key exchange; the derived AES key stays on the device (transient).
@Getter
@AllArgsConstructor
public class KeyExchangeResult {
    private transient String aesKey;
    private String clientComponentX;
    private String clientComponentY;
    private String dateTimestamp;
}
