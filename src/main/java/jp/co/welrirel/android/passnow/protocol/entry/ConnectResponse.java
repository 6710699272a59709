/*
 * Field-less message whose whole content is its type, CCONNECT_RES; it adds nothing to
 * BaseProtocolMessage.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class ConnectResponse extends BaseProtocolMessage implements TransferMessage {

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CCONNECT_RES;
	}
}
