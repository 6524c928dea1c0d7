/*
 * Builds a P1_2 instance from the context, looper, client settings, connection callbacks and
 * failure listener passed to its single factory method.
 */
package app.clearcut;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.internal.clearcut.P1_2;

final class ClientFactory extends x0.a_2.a_3 {
    @Override
    public final x0.a_2.f_2 a(Context context, Looper looper, B0.d_2 clientSettings, Object obj, x0.f_2.a_2 connectionCallbacks, x0.f_2.b_2 failureListener) {
        return new P1_2(context, looper, clientSettings, connectionCallbacks, failureListener);
    }
}
