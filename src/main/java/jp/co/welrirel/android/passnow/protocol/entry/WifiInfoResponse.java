/*
 * Reply of type WIFIINFO_RES that adds no fields to ResultMessage and always reports itself
 * complete through isReachLast.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class WifiInfoResponse extends ResultMessage implements TransferMessage {

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.WIFIINFO_RES;
	}
	
	@Override
	public boolean isReachLast() {
		return true;
	}
}
