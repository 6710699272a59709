package jp.co.welrirel.android.passnow.conn.broadcast;

import jp.co.welrirel.android.passnow.util.AppContextHolder;

/**
 * Shared default vibrator for fields set before their owner has a context. Each owner replaces it
 * with one built on its own context once it is created.
 */
public class ConnectionFactory2 {

    private static VibratorNotifier notifier = null;

    /**
     * Built on the AppContextHolder context, so the vibrator is available once the application
     * has started.
     */
    public static synchronized VibratorNotifier getNotifier() {
        if (notifier == null) {
            notifier = new VibratorNotifier(AppContextHolder.getContext());
        }
        return notifier;
    }

    public static VibratorNotifier getVibratorNotifier() {
        return getNotifier();
    }
}
