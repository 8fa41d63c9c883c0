/*
 * Declares an empty final class that has no fields or methods.
 */
package com.galsario.media.video;

public final class VideoMarker {
}
