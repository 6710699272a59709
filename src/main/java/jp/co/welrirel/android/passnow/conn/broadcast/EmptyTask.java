/*
 * Supplies a task that does nothing when run, never reports finished and always returns a null
 * result. Its shared instance is built with a null context, so it keeps the application context
 * and the no-op controller.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;

import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * 何もしないタスク。 どのコンテキストでも使えるタスクを定義。
 */
public class EmptyTask extends BaseTask {

    static EmptyTask instance = null;

    /**
     * コンストラクタ。
     * 
     * @param c コンテキスト
     */
    public  EmptyTask(Context c) {
        super(c);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized BaseTask getInstance() {
        if (instance == null) {
            instance = new EmptyTask(null);
        }
        return instance;
    }

    @Override
    public TransferMessage getResult() {
        return null;
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
