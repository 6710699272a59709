/*
 * Message of type CONN_COMM_RESPONSE that carries an owner IP address and a port. It shares the
 * port key with CommRequestMessage but uses its own key for the address.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CommResponseMessage extends BaseProtocolMessage implements TransferMessage {

	/** IPアドレス */
	@SerializedName( "DATA_CONN_OWNERADDR_" )
	public String ownerIpAddress;

	/** port番号 */
	@SerializedName( "DATA_CONN_PORT______" )
	public int port;

	/**
	 * The no-argument form leaves the address null and the port 0.
	 */
	public CommResponseMessage() {}
	
	public CommResponseMessage( String ownerIp, int port ) {
		this.ownerIpAddress = ownerIp;
		this.port = port;
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_COMM_RESPONSE;
	}
}
