/*
 * Posts toast requests to a ToastHandler bound to the context's main looper, so the show methods
 * may be called from any thread. The toast field is shared with that handler, which cancels and
 * replaces it for each request.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * トースト表示を行います
 */
public class ToastNotifier extends BaseTask {

    Toast toast = null;

    /**
     * Remains null when constructed with a null context.
     */
    Handler handler;

    /**
     * コンストラクタ。
     */
    public ToastNotifier(Context c) {
        super(c);
        if (c != null) {
            handler = new ToastHandler(this, c.getMainLooper());
        }
    }

    /**
     * Message kind 2: a string resource id in obj, the short duration in arg1.
     */
    public void showShortResource(int textIdShort) {
        Message m = new Message();
        m.what = 2;
        m.arg1 = Toast.LENGTH_SHORT;
        m.obj = textIdShort;
        handler.sendMessage(m);
    }

    public void showToastText(String text) {
    }

    public void showLongResource(int textIdLong) {
        Message m = new Message();
        m.what = 2;
        m.arg1 = Toast.LENGTH_LONG;
        m.obj = textIdLong;
        handler.sendMessage(m);
    }

    /**
     * Message kind 1: the text itself in obj, the short duration in arg1.
     */
    public void showShortText(String text) {
        Message m = new Message();
        m.what = 1;
        m.arg1 = Toast.LENGTH_SHORT;
        m.obj = text;
        handler.sendMessage(m);
    }
}
