package jp.co.welrirel.android.passnow.util;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Holds the application context for objects built without a context of their own. The holder is
 * itself a Context wrapping the application, so code can tell such a default context from a real
 * one with instanceof. PassnowApplication.onCreate sets it first thing.
 */
public class AppContextHolder extends ContextWrapper {

    private static AppContextHolder instance = null;

    private AppContextHolder(Context base) {
        super(base);
    }

    /**
     * Wraps the application context of the given context. Called once from
     * PassnowApplication.onCreate.
     */
    public static synchronized void initialize(Context context) {
        instance = new AppContextHolder(context.getApplicationContext());
    }

    /**
     * Returns null until initialize has been called.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}
