package auth;

import android.content.Intent;

import java.io.IOException;

/** A Drive call failed on authorization that the user can grant: getIntent() starts that screen. */
public class UserRecoverableAuthException extends IOException {
    private final Intent intent;

    public UserRecoverableAuthException(Intent intent) {
        super("User authorization needed");
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
