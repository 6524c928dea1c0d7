/*
 * Rebuilds a FrameMetadata from a parcel laid out as a sized object of tagged fields, and supplies
 * typed arrays of it.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcelutil.ParcelFieldReader;

public final class StateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end marks where this object's data stops, and the loop reads field headers until the
        // parcel position reaches it.
        int end = ParcelFieldReader.validateObjectHeader(parcel);
        int intValue = 0;
        // Fields missing from the parcel keep these defaults: 0, -1 and null.
        long longValue = -1;
        String stringValue = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelFieldReader.readHeader(parcel);
            int fieldId = ParcelFieldReader.getFieldId(header);
            if (fieldId == 1) {
                stringValue = ParcelFieldReader.createString(parcel, header);
            } else if (fieldId == 2) {
                intValue = ParcelFieldReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                // Any id other than 1, 2 and 3 is skipped by its header, so data with extra fields
                // still parses.
                ParcelFieldReader.skipUnknownField(parcel, header);
            } else {
                longValue = ParcelFieldReader.readLong(parcel, header);
            }
        }
        ParcelFieldReader.ensureAtEnd(parcel, end);
        return new FrameMetadata(stringValue, intValue, longValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FrameMetadata[size];
    }
}
