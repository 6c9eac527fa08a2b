/*
 * The kinds of event. name() (INSTALL, SESSION) names the Storage file and the stored type field,
 * and getName gives the lowercase label.
 */
package com.welvira.tracker;

/**
 * The kinds of tracked events; the name is the "en" value of the session payload.
 */
enum EventType {
    INSTALL("install"),
    SESSION("session");

    private final String name;

    EventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
