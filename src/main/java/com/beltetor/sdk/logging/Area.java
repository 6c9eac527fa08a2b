/*
 * Names the SDK areas that log lines come from; each constant carries the tag string that its
 * value method returns.
 */
package com.beltetor.sdk.logging;

/**
 * The part of the SDK a log line comes from; its value is the log tag.
 */
public enum Area {
    DEVELOPER_API("BeltetorDeveloperApi");

    private final String value;

    Area(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
