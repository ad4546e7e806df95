package net.evvotec.twofactor.services.model;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class EllipticPoint {
    private BigInteger x;
    private BigInteger y;

    public EllipticPoint(HexPoint point) {
        this(new BigInteger(point.getX(), 16), new BigInteger(point.getY(), 16));
    }
}
