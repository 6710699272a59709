/*
 * Field-less message whose whole content is its type, CCONNECT_REQ; it adds nothing to
 * BaseProtocolMessage.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class ConnectRequest extends BaseProtocolMessage implements TransferMessage {

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CCONNECT_REQ;
	}
}
