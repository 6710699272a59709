/*
 * Carries the device-information response with the same Gson-keyed tether and Wi-Fi payload and
 * result code as the request entry. It differs only in the message type it reports, and it exposes
 * the state through TransferStatus.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.TransferStatus;

public class DeviceInfoResEntry extends BaseProtocolMessage implements TransferMessage, TransferStatus {
    /** 実行結果. */
    @SerializedName(value = "DATA_CONN_RESULT")
    public int result;
    /** tether 可否状態. */
    @SerializedName(value = "DATA_CONN_TETHER")
    public boolean tetherEnabled;
    /** wifi 設定可否状態. */
    @SerializedName(value = "DATA_CONN_WIFI_SETTING")
    public boolean wifiSettingEnabled;
    /** tether サイズ. */
    @SerializedName(value = "DATA_CONN_TETHER_SIZE")
    public long    tetherSize;

    /**
     * コンストラクタ.
     */
    public DeviceInfoResEntry(){
        // An instance built this way starts with result 0 and every state value off until fields
        // are assigned or filled from a payload.
        result = 0;
        tetherEnabled = false;
        wifiSettingEnabled = false;
        tetherSize = 0;
    }

    /**
     * コンストラクタ.
     */
    public DeviceInfoResEntry(PassnowApplication instance){
        // With a null application the result becomes -1 and all state is false or 0; otherwise the
        // result is 0 and the state is a snapshot taken at construction.
        if(instance != null) {
            result = 0;
            // tetherEnabled and wifiSettingEnabled come from two separate queries, isWifiApEnabled
            // and isWifiEnabled.
            tetherEnabled = instance.isWifiApEnabled();
            wifiSettingEnabled = instance.isWifiEnabled();
            tetherSize = instance.getTetherSize();
        } else {
            result = -1;
            tetherEnabled = false;
            wifiSettingEnabled = false;
            tetherSize = 0;
        }
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.DEVICEINFO_RES;
    }

    @Override
    public int getResult() {
        return result;
    }

    @Override
    public void setFailResult() {
        result = -1;
    }

    @Override
    public void setCancelResult() {
        // -2 marks cancellation, distinct from the -1 failure code set by setFailResult.
        result = -2;
    }

    @Override
    public boolean isReachLast() {
        // Returns true for every instance.
        return true;
    }

    @Override
    public boolean isWifiSettingEnabled() {
        return wifiSettingEnabled;
    }

    @Override
    public boolean isTetherEnabled() {
        return tetherEnabled;
    }

    @Override
    public long getTetherSize() {
        return tetherSize;
    }

}
