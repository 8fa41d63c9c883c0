/*
 * Declares an empty final class that holds no state or methods.
 */
package com.galsario.media;

public final class EmptyMarkerH {
}
