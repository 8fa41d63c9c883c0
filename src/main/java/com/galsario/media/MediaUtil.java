/*
 * A final class whose only member is a private constructor, so it cannot be instantiated.
 */
package com.galsario.media;

public final class MediaUtil {

    private MediaUtil() {
    }

}
