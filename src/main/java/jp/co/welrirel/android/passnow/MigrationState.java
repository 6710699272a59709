package jp.co.welrirel.android.passnow;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A one-time migration step per version, kept in the default preferences. A step stays pending
 * until setPending(false) is called after isPending for its version.
 */
class MigrationState {

    private static final String KEY_MIGRATION_PENDING = "migration_pending_";

    private SharedPreferences prefs;
    private int version;

    MigrationState(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True until the step of this version has been marked done. The version is kept for
     * setPending.
     */
    boolean isPending(int version) {
        this.version = version;
        return prefs.getBoolean(KEY_MIGRATION_PENDING + version, true);
    }

    void setPending(boolean pending) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_MIGRATION_PENDING + version, pending);
        editor.commit();
    }
}
