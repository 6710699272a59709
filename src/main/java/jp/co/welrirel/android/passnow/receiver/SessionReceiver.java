/*
 * Broadcast receiver tied to one Activity. register subscribes it to the app's session,
 * connection, search and transfer actions, plus Bluetooth adapter state, Wi-Fi state and Wi-Fi
 * scan-result broadcasts. Each received Intent is wrapped in an IntentDispatchTask and posted to a
 * Handler, so the listener runs in a later message-loop turn, after onReceive has returned.
 * unregister must follow a successful register on the same activity, because the platform throws
 * IllegalArgumentException for a receiver that is not registered.
 */
package jp.co.welrirel.android.passnow.receiver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class SessionReceiver extends BroadcastReceiver {
    IntentListener listener;

    protected static final String TAG = SessionReceiver.class.getSimpleName()
                                                       + "-";

    // 親アクティビティ
    private Activity activity;
    
    //IntentFilterオブジェクト
    private IntentFilter filter = null;

    /**
     * コンストラクタ。
     * 
     * @param activity
     *            親Activity
     * @param listener
     *            Activityのコールバックリスナ
     */
    public SessionReceiver(Activity activity, IntentListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * レシーバ登録。
     */
    public void register() {
        // The filter is created once and kept, so repeated calls add their actions to the same
        // instance.
        if(filter == null) {
            filter = new IntentFilter();
        }
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_DISCONNECT_SESSION");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_CATALOG");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_CONTENT");
        filter.addAction("android.intent.action.passnow.transfer.file");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_DEVICE_INFO");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_START");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_END");
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("jp.co.welrirel.android.passnow.ACTION_CANCEL_RESOLVED");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registration uses the activity's context, so it should be undone before the activity is
        // destroyed.
        activity.registerReceiver(this, filter);
    }

    /**
     * レシーバ登録解除。
     */
    public void unregister() {
        activity.unregisterReceiver(this);
    }

    /**
     * 受信したIntentをリスナへ渡す。
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A Handler built here binds to the looper of the thread running onReceive, which is the
        // main thread for a receiver registered without a scheduler, so the listener is called
        // there.
        IntentDispatchTask t = new IntentDispatchTask(this, intent);
        Handler handler = new Handler();
        handler.post(t);
    }
}
