/*
 * Mutable per-function record stored in ConnectionFunctionManager's map. Its package-private
 * fields are changed in place, and toString lists all of them for logging.
 */
package jp.co.welrirel.android.passnow.conn;

import jp.co.welrirel.android.passnow.util.DebugLog;

class FunctionState {
	AbstractConnectionThread thread;
	ConnectionType source;
	int status;
	int connectStatus;
	boolean isSend;
	ConnectionInfo items;

    public String toString() {
    	return "status=" + DebugLog.describeStatus(status) + " connectStatus=" + DebugLog.describeConnection(connectStatus)
	    + " isSend=" + isSend + " items=" + items
    	+ " thread=" + thread + " from=" + source;
    }
}
