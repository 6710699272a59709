/*
 * Owns one CallLogObserver for the phone package and registers it, including descendant URIs, on
 * the call-log URI. startWatching also seeds the badge count, and stopWatching unregisters the
 * observer and drops it. The no-argument Handler binds to the constructing thread's Looper, and
 * onChange calls arrive on that thread.
 */
package jp.co.welrirel.android.passnow.notify;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.provider.CallLog;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.util.AppContextHolder;

public class CallLogWatcher {
    CallLogObserver observer;
    Context context = AppContextHolder.getAppContext();
    PassnowApplication app = null;
    ContentResolver resolver = null;
    Handler handler = null;

    public CallLogWatcher(Context context){
        handler = new Handler();

        if(context != null) {
            this.context = context;
            this.resolver = this.context.getContentResolver();
            // With a null context, resolver and observer stay null, so each method does nothing.
            this.observer = new CallLogObserver(this.context,this.handler,"com.android.phone");
        }
    }

    public void startWatching(){
        try{
            if(this.resolver != null) {
                // A SecurityException during registration is swallowed, and nothing is watched.
                this.resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true,this.observer);
                this.observer.updateBadgeCount();
            }
        }catch(SecurityException e){}
    }

    /**
     * 有効化
     */
    public void setEnabled(boolean enabled){
        if(observer != null){
            observer.setEnabled(enabled);
        }
    }

    public void stopWatching(){
        try{
            if(this.resolver != null) {
                this.resolver.unregisterContentObserver(this.observer);
                // After this, setEnabled has no observer to pass the flag to.
                this.observer = null;
            }
        }catch(SecurityException e){}
    }
}
