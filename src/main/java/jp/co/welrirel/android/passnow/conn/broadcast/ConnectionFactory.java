package jp.co.welrirel.android.passnow.conn.broadcast;

/**
 * Shared default launcher for controllers that have no service context of their own.
 */
public class ConnectionFactory {

    private static PairActivityLauncher launcher = null;

    /**
     * The shared launcher is built with a null context, so it uses the AppContextHolder context.
     */
    public static synchronized PairActivityLauncher getLauncher() {
        if (launcher == null) {
            launcher = new PairActivityLauncher(null);
        }
        return launcher;
    }
}
