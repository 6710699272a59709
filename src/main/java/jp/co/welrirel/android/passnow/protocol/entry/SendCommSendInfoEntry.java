/*
 * Carries the sender's connection details for a transfer: Wi-Fi MAC address, device name,
 * telephony flag, transfer size, and the function mode and type, each under a fixed JSON key.
 * getEffectiveFunction turns the mode into a concrete function by falling back to the function
 * type when the mode is 1000.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.FunctionProvider;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * FunctionProvider mapping: getFunction returns function, getFunctionType returns functionType,
 * getEffectiveFunction returns function unless function is 1000.
 */
public class SendCommSendInfoEntry extends BaseProtocolMessage implements TransferMessage, FunctionProvider {

    /** mac address. */
    @SerializedName(value = "DATA_CONN_WFMACADDR_")
    public String wifiMacAddress;

    /** device name. */
    @SerializedName(value = "DATA_CONN_DEVICENAME")
    public String deviceName;

    /** has telephony. */
    @SerializedName(value = "DATA_CONN_HAS_TEL___")
    public boolean hasTelephony;

    /** transSize. */
    @SerializedName(value = "DATA_SEND_TRANS_SIZE")
    public int transSize;

    /** 機能起動. */
    @SerializedName(value = "DATA_CONN_FUNCTION__")
    public int function;

    /** 転送のタイプ. */
    @SerializedName(value = "DATA_CONN_FUNC_TYPE_")
    public int functionType;

    /**
     * コンストラクタ.
     *
     */
    public SendCommSendInfoEntry() {
    }

    /**
     * コンストラクタ.
     *
     */
    public SendCommSendInfoEntry(PassnowApplication instance, ConnectionInfo connection) {
        // Both arguments are dereferenced without checks, so neither may be null; transSize always
        // starts at 0 from this constructor.
        wifiMacAddress = instance.getWifiMacAddress();
        deviceName = instance.getDeviceName();
        hasTelephony = connection.hasTelephony();
        transSize = 0;

        // function holds the connection's mode and functionType its real function; these are the
        // two values getEffectiveFunction chooses between.
        function = connection.getMode();
        functionType = connection.getRealFunction();
    }

    /*
     * (非 Javadoc)
     * @see jp.co.welrirel.android.passnow.protocol.FunctionProvider#getFunction()
     */
    @Override
    public int getFunction() {
        return function;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.welrirel.android.passnow.protocol.FunctionProvider#getEffectiveFunction()
     */
    @Override
    public int getEffectiveFunction() {
        // Reads through the getters rather than the fields, so a subclass that overrides them
        // changes the outcome.
        int ret = getFunction();
        int type = getFunctionType();
        // Example: function 1000 with functionType 3 yields 3, while function 5 with functionType
        // 3 yields 5.
        if (ret == 1000) {
            ret = type;
        }
        return ret;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.welrirel.android.passnow.protocol.FunctionProvider#getFunctionType()
     */
    @Override
    public int getFunctionType() {
        return functionType;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getHasTelephony() {
        // Returns the telephony flag as the text "true" or "false", the exact string DeviceInfo
        // checks for.
        return hasTelephony ? "true" : "false";
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.SEND_COMM_SENDINFO;
    }

    @Override
    public int getTransSize() {
        // Stays 0 unless it is set directly or filled from a received payload.
        return transSize;
    }

    @Override
    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

}
