/*
 * Declares volume and mute control for media components, plus default level and mode constants.
 */
package com.galsario.media;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface Controllable {
    int DEFAULT_LEVEL = 2;
    int DEFAULT_MODE = 39;

    void setVolume(int level);

    void setMuted(boolean enabled);

    @Retention(RetentionPolicy.SOURCE)
    @interface Level {}
}
