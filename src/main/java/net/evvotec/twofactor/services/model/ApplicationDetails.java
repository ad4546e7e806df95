package net.evvotec.twofactor.services.model;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ApplicationDetails {
    private String sdkVersion;
    private String sdkUsed;
    private String appName;
}
