/*
 * TimerTask that logs its expiry and asks the owning thread's controller to cancel that thread's
 * connection for the stored function code.
 */
package jp.co.welrirel.android.passnow.conn;

import java.util.TimerTask;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * 		待ち用TIMERタスク
 */
public class WaitTimerTask extends TimerTask {

    /** オーナハンドラ */
    AbstractConnectionThread owner;

    /** ファンクション */
    int function;

    /**　ＩＮＳ */
    WaitTimerTask(AbstractConnectionThread owner, int function) {
        this.owner = owner;
        this.function = function;
    }

    /** オーバーライド */
    @Override
    public void run() {

        DebugLog.logErrorMessage("run()");

        DebugLog.logErrorMessage("[BEACON] waittimer timeout!");


        // With a null owner, the expiry is only logged.
        if (owner != null) {
            owner.getController().cancelConnection(owner, function);
        }

    }
}
