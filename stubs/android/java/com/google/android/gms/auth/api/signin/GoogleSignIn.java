// Stand-in for Google sign-in: the signed-in account is the one the system property
// billsapp.google.account names (an e-mail address); unset means nobody is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    public static final String ACCOUNT_SETTING = "billsapp.google.account";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = System.getProperty(ACCOUNT_SETTING, "");
        return name.isEmpty() ? null : new GoogleSignInAccount(name);
    }
}
