/*
 * Builds MediaFormat objects by keeping key/value pairs in insertion order and creating a fresh
 * video format on every pop. Each pop returns a format holding all remaining pairs and then drops
 * the newest one. Successive pops therefore peel settings off from newest to oldest, then give a
 * bare format, then null.
 */
package com.galsario.media.video;

import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class LegacyFormatBuilder implements FormatBuilder {

    private final int width;
    private final int height;
    private final String mimeType;
    private int depth;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public LegacyFormatBuilder(String mimeType,
                               int width,
                               int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        depth = 1;
    }

    @Override
    public void setValue(@Nullable String key, @Nullable Object value) {
        if (key == null || value == null) {
            return;
        }

        values.put(key, value);
        // Size is the pair count plus one for the bare format. Re-setting an existing key keeps
        // its position and the count, and any setValue restarts the countdown.
        depth = values.size() + 1;
    }

    @Override
    @Nullable
    public MediaFormat pop() {
        // Trace with keys A then B, so depth is 3. The first pop returns A,B and drops B; the
        // second returns A and drops A; the third returns a bare format; after that every pop
        // returns null.
        if (depth == 1) {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            --depth;
            return format;
        } else if (depth > 1) {
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
            Iterator<Map.Entry<String, Object>> iterator = values.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                int valueType = FormatValueTypes.valueTypeOf(entry.getValue());
                switch (valueType) {
                    case FormatValueTypes.TYPE_STRING:
                        format.setString(entry.getKey(), (String) entry.getValue());
                        break;
                    case FormatValueTypes.TYPE_INTEGER:
                        format.setInteger(entry.getKey(), (Integer) entry.getValue());
                        break;
                    case FormatValueTypes.TYPE_LONG:
                        format.setLong(entry.getKey(), (Long) entry.getValue());
                        break;
                    case FormatValueTypes.TYPE_FLOAT:
                        format.setFloat(entry.getKey(), (Float) entry.getValue());
                        break;
                    case FormatValueTypes.TYPE_BYTE_BUFFER:
                        format.setByteBuffer(entry.getKey(), (ByteBuffer) entry.getValue());
                        break;
                    default:
                        continue;
                }
            }

            // After the loop the iterator sits on the last entry, so remove drops the most
            // recently added pair.
            iterator.remove();
            --depth;
            return format;
        } else {
            return null;
        }
    }

    @Override
    public int size() {
        return depth;
    }
}
