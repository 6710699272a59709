/*
 * Field-less message identified only by its type, CONN_COMM_WF_START; it adds no data to
 * BaseProtocolMessage.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CommWfStartMessage extends BaseProtocolMessage implements TransferMessage {

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_COMM_WF_START;
	}
}
