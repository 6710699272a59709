/*
 * Carries the local device's Wi-Fi MAC address, name, telephony flag and app version as a
 * Gson-keyed payload. The telephony flag is stored as a boolean but returned by getHasTelephony as
 * the string "true" or "false", which is the form DeviceInfo compares against.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class SendCommOkEntry extends BaseProtocolMessage implements TransferMessage {

    /** mac address. */
    @SerializedName(value = "DATA_CONN_WFMACADDR_")
    public String wifiMacAddress;

    /** device name. */
    @SerializedName(value = "DATA_CONN_DEVICENAME")
    public String deviceName;

    /** has telephony. */
    @SerializedName(value = "DATA_CONN_HAS_TEL___")
    public boolean hasTelephony;

    /** app version. */
    @SerializedName(value = "DATA_CONN_APPVERSION")
    public String appVersion;

    /**
     * Leaves every field null or false so that a deserializer such as Gson can fill them from a
     * payload.
     */
    public SendCommOkEntry() {
    }

    public SendCommOkEntry(PassnowApplication instance, ConnectionInfo connection) {
        // Both arguments are dereferenced directly, so neither may be null.
        wifiMacAddress = instance.getWifiMacAddress();
        deviceName = instance.getDeviceName();
        hasTelephony = connection.hasTelephony();
        appVersion = connection.getAppVersion();

    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getHasTelephony() {
        return hasTelephony ? "true" : "false";
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.SEND_COMM_OK;
    }

    @Override
    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

}
