// Stand-in for Google's OAuth token service: hands out a fixed token for the signed-in account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) {
        return "stand-in-token-" + account.name;
    }
}
