/*
 * Rebuilds TimingConfig objects from a Parcel by reading headers up to the bound from C0.b_2.z. It
 * stores fields 1 to 3 and passes any other field number to C0.b_2.y.
 */
package app.clearcut;

import android.os.Parcel;
import android.os.Parcelable;

public final class TimingConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = C0.b_2.z(parcel);
        long fieldTwo = 0;
        long fieldThree = fieldTwo;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int header = C0.b_2.s(parcel);
            int fieldId = C0.b_2.l(header);
            if (fieldId == 1) {
                flag = C0.b_2.m(parcel, header);
            } else if (fieldId == 2) {
                fieldTwo = C0.b_2.v(parcel, header);
            } else if (fieldId != 3) {
                C0.b_2.y(parcel, header);
            } else {
                fieldThree = C0.b_2.v(parcel, header);
            }
        }
        C0.b_2.k(parcel, end);
        // Field 3 comes before field 2 here: field 2 = 5 and field 3 = 9 give TimingConfig(flag,
        // 9, 5). Missing longs stay 0 and a missing flag stays false.
        return new TimingConfig(flag, fieldThree, fieldTwo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TimingConfig[size];
    }
}
