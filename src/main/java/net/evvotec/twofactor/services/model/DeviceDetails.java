package net.evvotec.twofactor.services.model;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DeviceDetails {
    private String language;
    private String deviceModel;
    private String osVersion;
    private String carrierName;
}
