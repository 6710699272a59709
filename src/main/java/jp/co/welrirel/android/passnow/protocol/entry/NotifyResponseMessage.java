/*
 * Field-less reply of type CONN_RESPONSE_NOTIFY. Both constructors build the same empty message,
 * and isReachLast always reports it as complete.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class NotifyResponseMessage extends BaseProtocolMessage implements TransferMessage {

	public NotifyResponseMessage() {
	}
	
	/**
	 * The ConnectionInfo argument is not read.
	 */
	public NotifyResponseMessage( ConnectionInfo info ) { }
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_RESPONSE_NOTIFY;
	}

	@Override
	public boolean isReachLast() {
		return true;
	}
}
