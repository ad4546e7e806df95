package net.evvotec.twofactor.services.model;

public enum RegistrationMode {
    manual,
    auto
}
