/*
 * Message of type CONN_REQUEST_PHONE that carries one phone number from ConnectionInfo and hands
 * it out as text through getText.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TextProvider;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class PhoneRequestMessage extends BaseProtocolMessage implements TransferMessage, TextProvider {

	@SerializedName( "DATA_CONN_PHONENUM__" )
	public String phoneNumber;
	
	/**
	 * The empty form leaves phoneNumber null, so getText then returns null.
	 */
	public PhoneRequestMessage() {
	}
	
	public PhoneRequestMessage( ConnectionInfo info ) {
		phoneNumber = info.getPhoneNumber();
	}
	
	@Override
	public String getText() {
		return phoneNumber;
	}

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_REQUEST_PHONE;
	}

	@Override
	public boolean isReachLast() {
		// Returns true unconditionally, so the message reports itself complete in one part.
		return true;
	}
}
