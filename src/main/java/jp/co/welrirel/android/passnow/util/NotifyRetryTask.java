/*
 * Delays a notification until the connection function manager stops reporting isExistFunction(4),
 * polling from a Runnable that FileUtils.postNotification posts to a Handler.
 */
package jp.co.welrirel.android.passnow.util;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;

/**
 * Checks once a second, up to 10 times, and posts the notification as soon as isExistFunction(4)
 * is false. After 10 tries it gives up without notifying.
 */
class NotifyRetryTask implements Runnable {
    private final NotifyItemData notifyData;
    private final PassnowServiceController controller;
    private final ConnectionFunctionManager functionManager;
    NotifyRetryTask(ConnectionFunctionManager functionManager,
            PassnowServiceController controller,
            NotifyItemData notifyData) {
        this.functionManager = functionManager;
        this.controller = controller;
        this.notifyData = notifyData;
    }

    @Override
    public void run() {
        int counter = 0;
        while(true) {
            counter++;
            try {
                if (DebugLog.debugEnabled) {
                    DebugLog.logWarning("conflict incoming -> retry count = " + counter);
                }
                // The sleep comes before each check, so even an immediate success waits a second;
                // ten tries span about ten seconds on the thread running this task.
                Thread.sleep(1000);

                if (!functionManager.isExistFunction(4)) {
                    controller.startNotification(notifyData);
                    break;
                }
                if (counter >= 10) {
                    if (DebugLog.debugEnabled) {
                        DebugLog.logWarning("conflict incoming -> retry max count!!");
                    }
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted sleep skips this round's check. The counter was already raised,
                // so the try still counts, and the >= test also stops the loop if an interrupt
                // carries the count past 10.
                continue;
            }
        }
    }
}
