package jp.co.welrirel.android.passnow.conn.broadcast;

import jp.co.welrirel.android.passnow.util.AppContextHolder;

/**
 * Shared default launcher for controllers that have no service context of their own, and shared
 * default vibrator for fields set before their owner has a context. Each owner replaces the
 * vibrator with one built on its own context once it is created.
 */
public class ConnectionFactory {

    private static PairActivityLauncher launcher = null;

    private static VibratorNotifier notifier = null;

    /**
     * The shared launcher is built with a null context, so it uses the AppContextHolder context.
     */
    public static synchronized PairActivityLauncher getLauncher() {
        if (launcher == null) {
            launcher = new PairActivityLauncher(null);
        }
        return launcher;
    }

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
