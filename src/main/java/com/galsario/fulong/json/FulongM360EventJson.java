/*
 * Has the same shape: an event_code holder with an empty nested class, read through getEventCode.
 */
package com.galsario.fulong.json;

/**
 * The "data" of check_activation_code.
 */
public class FulongM360EventJson {
    private FulongM360EventCodeJson event_code;

    public FulongM360EventCodeJson getEventCode() {
        return event_code;
    }

    public static class FulongM360EventCodeJson {
    }
}
