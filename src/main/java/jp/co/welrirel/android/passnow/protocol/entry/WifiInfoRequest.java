/*
 * Message of type WIFIINFO_REQ that carries a network name and passphrase from ConnectionInfo,
 * plus a host IP address passed in. These sit on top of whatever FunctionMessage takes from the
 * same ConnectionInfo.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class WifiInfoRequest extends FunctionMessage implements TransferMessage {

	/** ネットワーク名 */
	@SerializedName( "DATA_CONN_NETWORKNAME" )
	public String networkName;

	/** パスフレーズ */
	@SerializedName( "DATA_CONN_PASSPHRASE" )
	public String passphrase;

	/** Host IP Address */
	@SerializedName( "DATA_CONN_HOSTIPADDR" )
	public String hostIpAddress;
	
	/**
	 * コンストラクタ
	 */
	public WifiInfoRequest( ConnectionInfo info, String hostIp ) {
		// FunctionMessage reads info first; the Wi-Fi fields are copied after it.
		super( info );
		this.networkName = info.getNetworkName();
		this.passphrase = info.getPassphrase();
		this.hostIpAddress = hostIp;
	}

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.WIFIINFO_REQ;
	}
	
	@Override
	public boolean isReachLast() {
		// Returns true unconditionally, so the message is complete in one part.
		return true;
	}
}
