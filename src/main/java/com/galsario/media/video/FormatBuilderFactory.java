package com.galsario.media.video;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class FormatBuilderFactory {

    /**
     * Factory method to create a FormatBuilder by giving parameters
     * @param mimeType mime type of build
     * @param width video frame width
     * @param height video frame height
     * @return a FormatBuilder object
     */
    public static FormatBuilder create(@NonNull String mimeType,
                                       int width,
                                       int height) {
        // MediaFormat.removeKey exists only from API 29. Older releases use the builder that
        // rebuilds the format from stored values on each pop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new NativeFormatBuilder(mimeType, width, height);
        }

        return new LegacyFormatBuilder(mimeType, width, height);
    }
}
