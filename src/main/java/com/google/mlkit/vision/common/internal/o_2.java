package com.google.mlkit.vision.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class o_2 implements Parcelable.Creator {

@Override
public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.validateObjectHeader(parcel);
    long j = 0;
    int i1 = 0;
    int i2 = 0;
    int i3 = 0;
    int i4 = 0;
    while (parcel.dataPosition() < end) {
        int header = ParcelReader.readHeader(parcel);
        switch (ParcelReader.getFieldId(header)) {
            case 1:
                i1 = ParcelReader.readInt(parcel, header);
                break;
            case 2:
                i2 = ParcelReader.readInt(parcel, header);
                break;
            case 3:
                i3 = ParcelReader.readInt(parcel, header);
                break;
            case 4:
                j = ParcelReader.readLong(parcel, header);
                break;
            case 5:
                i4 = ParcelReader.readInt(parcel, header);
                break;
            default:
                ParcelReader.skipField(parcel, header);
                break;
        }
    }
    ParcelReader.ensureAtEnd(parcel, end);
    return new h_2(i1, i2, i3, j, i4);
}

@Override
public final Object[] newArray(int i) {
    return new h_2[i];
    }
}
