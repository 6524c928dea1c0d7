package app.compat;

/** Called before the notification channels are created; the platform needs nothing prepared. */
public class AndroidCompat {
    public static void prepareChannels() {
    }
}
