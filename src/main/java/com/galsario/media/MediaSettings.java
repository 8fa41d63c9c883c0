package com.galsario.media;

/**
 * Declares MediaSettings as a final class with no members.
 */
public final class MediaSettings {
}
