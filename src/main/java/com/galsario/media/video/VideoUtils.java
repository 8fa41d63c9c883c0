package com.galsario.media.video;

/**
 * Declares no members. Because it is final, it cannot be subclassed either.
 */
public final class VideoUtils {
}
