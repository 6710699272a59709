/*
 * Message of type CONN_COMM_OK that reports the sending device's Wi-Fi MAC address, device name,
 * telephony support and app version. The constructor takes the first two from PassnowApplication
 * and the last two from ConnectionInfo. The PairSettingMessage getters hand them back, with the
 * telephony flag turned into text.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.PairSettingMessage;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CommOkMessage extends BaseProtocolMessage implements TransferMessage, PairSettingMessage {

	/** Wi-Fi MACアドレス */
	@SerializedName( "DATA_CONN_WFMACADDR_" )
	public String wifiMacAddress;

	/** 自端末名 */
	@SerializedName( "DATA_CONN_DEVICENAME" )
	public String deviceName;

	/** 電話機能有無 */
	@SerializedName( "DATA_CONN_HAS_TEL___" )
	public boolean hasTelephony;

	/** アプリケーションバージョン */
	@SerializedName( "DATA_CONN_APPVERSION" )
	public String appVersion;
	

	/**
	 * In the empty form the strings stay null and hasTelephony stays false.
	 */
	public CommOkMessage() {
	}
	
	/** コンストラクタ */
	public CommOkMessage( PassnowApplication app, ConnectionInfo info ) {
		this.wifiMacAddress = app.getWifiMacAddress();
		this.deviceName = app.getDeviceName();
		this.hasTelephony = info.hasTelephony();
		this.appVersion = info.getAppVersion();
	}

	
	@Override
	public String getWifiMacAddress() { return this.wifiMacAddress; }
	
	@Override
	public String getDeviceName() { return this.deviceName; }
	
	@Override
	public String getHasTelephony() {
		// The interface returns a String, so the boolean becomes the text "true" or "false".
		return this.hasTelephony ? "true" : "false";
	}

	@Override
	public String getAppVersion() { return this.appVersion; }

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_COMM_OK;
	}
}
