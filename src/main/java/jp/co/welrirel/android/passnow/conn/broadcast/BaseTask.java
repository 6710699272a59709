/*
 * Provides the shared base for runnable tasks. Each task holds a context, the connection function
 * manager, a cancellation controller, a tag, a result message and a finished flag that callers
 * read after run(). The constructor adopts a non-null context. When that context is an
 * AbstractConnectionService, it also becomes the controller, so isCanceled() follows the running
 * service; otherwise the no-op controller answers. Subclasses override run() and set finished and
 * result themselves.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;

import jp.co.welrirel.android.passnow.conn.AbstractConnectionService;
import jp.co.welrirel.android.passnow.conn.ConnectionController;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.NoOpConnectionController;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.util.AppContextHolder;
import jp.co.welrirel.android.passnow.util.DebugLog;

public abstract class BaseTask implements Runnable {

    /**
     * Application context by default; replaced only when the constructor receives a non-null
     * context.
     */
    protected Context context = AppContextHolder.getContext();

    protected ConnectionFunctionManager functionManager = ConnectionFunctionManager.getInstance();

    /**
     * Defaults to the no-op controller, so isCanceled() always has a target even when no connection
     * service context is given.
     */
    protected ConnectionController service = NoOpConnectionController.getInstance();

    protected boolean finished = false;

    protected boolean cancelled = false;

    protected String tag = null;

    protected TransferMessage result = null;

    /**
     * コンストラクタ。
     */
    public BaseTask(Context c) {
        if (c != null) {
            context = c;
            // The test is on the context just assigned from c, so casting c casts the same object.
            if (context instanceof AbstractConnectionService) {
                service = (ConnectionController) c;
            }
        }
    }

    protected String formatString(int format, Object... args) {
        return context.getString(format, args);
    }

    public void setResult(TransferMessage res) {
        result = res;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isCanceled() {
        return service.isCanceled();
    }

    /**
     * Clears tag and result and sets finished back to false, so a reused task reports no stale
     * result.
     */
    public void reset() {
        setTag(null);
        setResult(null);
        cancelled = true;
        finished = false;
    }

    protected String getString(int resId) {
        return context.getString(resId);
    }

    public TransferMessage getResult() {
        return result;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        // Only logs; subclasses that do real work override run().
        DebugLog.logErrorMessage("run() no-op");
    }
}
