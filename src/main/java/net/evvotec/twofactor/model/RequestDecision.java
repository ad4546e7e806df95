package net.evvotec.twofactor.model;

public enum RequestDecision {
    Allow,
    Deny
}
