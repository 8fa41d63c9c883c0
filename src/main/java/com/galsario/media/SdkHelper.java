/*
 * Offers a static warm-up method whose body is empty.
 */
package com.galsario.media;

public final class SdkHelper {
    public static void warmUp() {
    }
}
