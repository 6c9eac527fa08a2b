/*
 * Contract for stored items: their data text, lookup key and event type.
 */
package com.welvira.tracker;

interface IStorable {
    String getData();
    String getKey();
    EventType getType();
}
