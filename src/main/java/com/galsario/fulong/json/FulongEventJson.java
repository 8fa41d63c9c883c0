/*
 * Wraps one event_code object whose nested class declares no fields, exposed through getEventCode.
 */
package com.galsario.fulong.json;

/**
 * The "data" of the event-code calls.
 */
public class FulongEventJson {
    private FulongEventCodeJson event_code;

    public FulongEventCodeJson getEventCode() {
        return event_code;
    }

    public static class FulongEventCodeJson {
    }
}
