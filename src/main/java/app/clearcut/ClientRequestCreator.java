/*
 * Rebuilds ClientRequest objects from a Parcel. The loop runs while the parcel position is below
 * the bound returned by C0.b_2.z. It reads one header per field and uses that header's field
 * number to pick which local variable the C0.b_2 reader fills. C0.b_2.k receives the same bound
 * once the loop ends.
 */
package app.clearcut;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.clearcut.X1_2;

public final class ClientRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = C0.b_2.z(parcel);
        X1_2 requestInfo = null;
        byte[] bytes = null;
        int[] intArray = null;
        String[] strings = null;
        int[] secondIntArray = null;
        byte[][] byteArrays = null;
        Z0.a_2[] extras = null;
        // When field 8 is absent the flag stays true, and every absent array or object field stays
        // null.
        boolean flag = true;
        while (parcel.dataPosition() < end) {
            int header = C0.b_2.s(parcel);
            // A repeated field number overwrites the earlier value, so the last occurrence in the
            // parcel wins.
            switch (C0.b_2.l(header)) {
                case 2:
                    requestInfo = (X1_2) C0.b_2.e(parcel, header, X1_2.CREATOR);
                    break;
                case 3:
                    bytes = C0.b_2.b(parcel, header);
                    break;
                case 4:
                    intArray = C0.b_2.d(parcel, header);
                    break;
                case 5:
                    strings = C0.b_2.g(parcel, header);
                    break;
                case 6:
                    secondIntArray = C0.b_2.d(parcel, header);
                    break;
                case 7:
                    byteArrays = C0.b_2.c(parcel, header);
                    break;
                case 8:
                    flag = C0.b_2.m(parcel, header);
                    break;
                case 9:
                    extras = (Z0.a_2[]) C0.b_2.i(parcel, header, Z0.a_2.CREATOR);
                    break;
                // Headers numbered outside 2 to 9 go to C0.b_2.y instead of being stored.
                default:
                    C0.b_2.y(parcel, header);
                    break;
            }
        }
        C0.b_2.k(parcel, end);
        // The constructor arguments follow field numbers 2 through 9 in order.
        return new ClientRequest(requestInfo, bytes, intArray, strings, secondIntArray, byteArrays, flag, extras);
    }

    @Override
    public final Object[] newArray(int size) {
        // Gives an array of the requested length, typed as ClientRequest, with every slot null.
        return new ClientRequest[size];
    }
}
