/*
 * Shows toasts on the looper given at construction, for messages posted by its ToastNotifier. Each
 * message first cancels and clears the owner's current toast, so a new toast replaces the old one.
 * A what of 1 carries a String in obj, a what of 2 carries a string resource id, and arg1 holds
 * the duration.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * トースト表示用ハンドラ。
 */
class ToastHandler extends Handler {

    final ToastNotifier owner;

    /**
     * コンストラクタ。
     */
    ToastHandler(ToastNotifier t, Looper looper) {
        super(looper);
        owner = t;
    }

    @Override
    public void handleMessage(Message message) {
        if (owner.toast != null) {
            owner.toast.cancel();
            owner.toast = null;
        }
        // Any other what value only cancels the current toast.
        switch (message.what) {
            case 1:
                // 文字列を表示
                owner.toast = Toast.makeText(owner.context, (String) message.obj, message.arg1);
                owner.toast.show();
                break;
            case 2:
                // リソースIDの文字列を表示
                String msg = owner.context.getString((Integer) message.obj);
                owner.toast = Toast.makeText(owner.context, msg, message.arg1);
                owner.toast.show();
                break;
            default:
                break;
        }
    }
}
