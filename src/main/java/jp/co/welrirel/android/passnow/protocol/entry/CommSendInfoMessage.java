/*
 * Message of type CONN_COMM_SENDINFO that sends this device's details and the chosen function. The
 * constructor takes the MAC address and device name from PassnowApplication, and the telephony
 * flag, version, mode and real function from ConnectionInfo. The owner flag is passed in as an
 * argument. getEffectiveFunction then picks between the function number and the function type.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.FunctionProvider;
import jp.co.welrirel.android.passnow.protocol.PairSettingMessage;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * Carries the device keys of CommOkMessage plus the Wi-Fi Direct owner flag, the function number
 * and the function type that FunctionProvider returns.
 */
public class CommSendInfoMessage extends BaseProtocolMessage implements TransferMessage, FunctionProvider, PairSettingMessage {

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
	
	/** Wi-Fi Directオーナフラグ */
	@SerializedName( "IAMWIFIDIRECTOWNER__" )
	public boolean wifiDirectOwner;

	/** 機能番号 */
	@SerializedName( "DATA_CONN_FUNCTION__" )
	public int function;

	/** 機能タイプ */
	@SerializedName( "DATA_CONN_FUNC_TYPE_" )
	public int functionType;
	
	
	/**
	 * In the empty form the strings are null, both flags are false and both function numbers are
	 * 0.
	 */
	public CommSendInfoMessage() {
	}
	
	/** コンストラクタ */
	public CommSendInfoMessage( PassnowApplication app, ConnectionInfo info, boolean isWfdOwner ) {
		this.wifiMacAddress = app.getWifiMacAddress();
		this.deviceName = app.getDeviceName();
		this.hasTelephony = info.hasTelephony();
		this.appVersion = info.getAppVersion();
		this.wifiDirectOwner = isWfdOwner;
		// The mode from ConnectionInfo is stored as the function number, and the real function is
		// stored as the type.
		this.function = info.getMode();
		this.functionType = info.getRealFunction();
	}

	/**
	 * getFunction returns the raw function number, and getFunctionType the function type.
	 */
	@Override
	public int getFunction() {
		return this.function;
	}

	/** 機能番号が1000の場合は機能タイプを返す */
	@Override
	public int getEffectiveFunction() {
		int fc = getFunction();
		int tc = getFunctionType();
		// Only the number 1000 defers to functionType. For example, function 1000 with type 3
		// returns 3, while function 2 with type 3 returns 2.
		return fc != 1000 ? fc : tc;
	}

	@Override
	public int getFunctionType() {
		return this.functionType;
	}
	
	public boolean isWifiDirectOwner() {
		return this.wifiDirectOwner;
	}
	
	@Override
	public String getWifiMacAddress() { return this.wifiMacAddress; }
	
	@Override
	public String getDeviceName() { return this.deviceName; }
	
	@Override
	public String getHasTelephony() {
		// The boolean is rendered as "true" or "false" because the interface returns a String.
		return this.hasTelephony ? "true" : "false";
	}

	@Override
	public String getAppVersion() { return this.appVersion; }

	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_COMM_SENDINFO;
	}
}
