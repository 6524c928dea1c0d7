/*
 * Acts as the request initializer for Google HTTP client calls, giving each request an
 * Authorization header with a bearer token fetched for the chosen account and scope string. Build
 * it with usingScopes, then call setSelectedAccount before any request runs.
 */
package app.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;

import auth.UserRecoverableAuthException;

/** OAuth 2.0 credential for Drive: adds the selected Google account's access token to each request. */
public class DriveAccountCredential implements HttpRequestInitializer {
    private final Context context;
    private final String scope;
    private Account selectedAccount;

    private DriveAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static DriveAccountCredential usingScopes(Context context, Collection<String> scopes) {
        // Scopes are joined by spaces after the oauth2: prefix; for example, [a, b] gives
        // "oauth2:a b".
        return new DriveAccountCredential(context, "oauth2:" + TextUtils.join(" ", scopes));
    }

    public DriveAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        if (selectedAccount == null) {
            // the user has to pick an account first
            throw new UserRecoverableAuthException(AccountManager.newChooseAccountIntent(
                    null, null, new String[]{"com.google"}, null, null, null, null));
        }
        // GoogleAuthUtil.getToken blocks on the network and must not run on the main thread, so
        // requests have to be executed off it.
        request.getHeaders().setAuthorization("Bearer " + GoogleAuthUtil.getToken(context, selectedAccount, scope));
    }
}
