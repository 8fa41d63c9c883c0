/*
 * Rebuilds a VisionImageMetadataParcel from a SafeParcelable-format Parcel. It reads field headers
 * up to the object's end offset, stores field ids 1, 2, 3 and 5 as ints and id 4 as a long, and
 * passes them to the constructor in id order 1, 2, 3, 4, 5. Fields absent from the parcel stay 0.
 */
package com.google.mlkit.vision.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class o_2 implements Parcelable.Creator {

@Override
public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    long j = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    int i4 = 0;
    while (parcel.dataPosition() < end) {
        int header = SafeParcelReader.readHeader(parcel);
        switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                i1 = SafeParcelReader.readInt(parcel, header);
                break;
            case 2:
                i2 = SafeParcelReader.readInt(parcel, header);
                break;
            case 3:
                i3 = SafeParcelReader.readInt(parcel, header);
                break;
            case 4:
                j = SafeParcelReader.readLong(parcel, header);
                break;
            case 5:
                i4 = SafeParcelReader.readInt(parcel, header);
                break;
            default:
                // Skipping unknown ids moves the read position to the next header, so parcels
                // carrying extra fields still decode.
                SafeParcelReader.skipUnknownField(parcel, header);
                break;
        }
    }
    // Throws if reading overran the end offset given in the object header.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new VisionImageMetadataParcel(i1, i2, i3, j, i4);
}

@Override
public final Object[] newArray(int i) {
    // Typed array of the requested length, with every slot null.
    return new VisionImageMetadataParcel[i];
    }
}
