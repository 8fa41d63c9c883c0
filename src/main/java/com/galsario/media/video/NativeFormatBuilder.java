/*
 * Follows the same builder contract as the legacy builder, but mutates one MediaFormat in place
 * and records each key set on a stack. The first pop returns the fully populated format. Each
 * later pop removes the newest key before returning, until only the bare format is left, and after
 * that pop returns null. Every pop returns the same object, so a format obtained earlier changes
 * under later pops.
 */
package com.galsario.media.video;

import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.EmptyStackException;
import java.util.Stack;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class NativeFormatBuilder implements FormatBuilder {

    private final MediaFormat format;
    private int depth;
    private int limit;
    private final Stack<String> keyStack = new Stack<>();

    public NativeFormatBuilder(String mime,
                               int width,
                               int height) {
        format = MediaFormat.createVideoFormat(mime, width, height);
        depth = 1;
        limit = 1;
    }

    @Override
    public void setValue(@Nullable String key, @Nullable Object value) {
        if (key == null || value == null) {
            return;
        }

        int valueType = FormatValueTypes.valueTypeOf(value);
        switch (valueType) {
            case FormatValueTypes.TYPE_STRING:
                format.setString(key, (String) value);
                break;
            case FormatValueTypes.TYPE_INTEGER:
                format.setInteger(key, (Integer) value);
                break;
            case FormatValueTypes.TYPE_LONG:
                format.setLong(key, (Long) value);
                break;
            case FormatValueTypes.TYPE_FLOAT:
                format.setFloat(key, (Float) value);
                break;
            case FormatValueTypes.TYPE_BYTE_BUFFER:
                format.setByteBuffer(key, (ByteBuffer) value);
                break;
            default:
                return;
        }

        // append new key
        keyStack.push(key);
        // depth and limit both become the key count plus one, and pop recognises its first call by
        // depth still equal to limit. A key set twice is pushed twice and counts twice.
        depth = keyStack.size() + 1;
        limit = keyStack.size() + 1;
    }

    @Override
    @Nullable
    public MediaFormat pop() {
        if (depth == limit) {
            // first pop returns the full format, need count down only
            --depth;
            return format;
        } else if (depth == 0) {
            return null;
        } else { // (depth < limit)
            // remove last item
            try {
                // With keys A then B, the second pop removes B and the third removes A, leaving
                // the bare video format.
                String key = keyStack.pop();
                format.removeKey(key);
            } catch (EmptyStackException ignored) { }
            --depth;
            return format;
        }
    }

    @Override
    public int size() {
        return depth;
    }
}
