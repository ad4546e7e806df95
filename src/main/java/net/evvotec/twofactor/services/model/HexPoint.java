package net.evvotec.twofactor.services.model;

import lombok.Getter;

// An EllipticPoint as hex strings, the form sent as JSON.
@Getter
public class HexPoint {
    private String x;
    private String y;

    public HexPoint(EllipticPoint point) {
        x = point.getX().toString(16);
        y = point.getY().toString(16);
    }
}
