/*
 * Reports the tethering outcome: the resulting Wi-Fi and tether on/off states, the tether size and
 * a result code. It uses the same JSON keys the device-information entries use for these values.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.TransferStatus;

/**
 * TransferStatus maps isWifiSettingEnabled to wifiSettingEnabled, isTetherEnabled to tetherEnabled
 * and getTetherSize to tetherSize.
 */
public class TetherResEntry extends BaseProtocolMessage implements TransferMessage, TransferStatus {
    /** 実行結果. 失敗の場合は-1、成功時には0を送信. */
    @SerializedName(value = "DATA_CONN_RESULT")
    public int result = 0;

    /** wifi ON/OFF . */
    @SerializedName(value = "DATA_CONN_WIFI_SETTING")
    public boolean wifiSettingEnabled;

    /** tethering ON/OFF. */
    @SerializedName(value = "DATA_CONN_TETHER")
    public boolean tetherEnabled;

    /** tether サイズ. */
    @SerializedName(value = "DATA_CONN_TETHER_SIZE")
    public long    tetherSize;

    /**
     * コンストラクタ.
     */
    public TetherResEntry(){
        // result keeps its initializer value 0 in both constructors, so a new response reads as
        // success until setFailResult or setCancelResult changes it.
        wifiSettingEnabled = false;
        tetherEnabled = false;
        tetherSize = 0;
    }


    /**
     * コンストラクタ.
     */
    public TetherResEntry(boolean wifiSetting,boolean tether,long tetherSize){
        // Arguments go in the order Wi-Fi setting, tether state, size; swapping the first two
        // booleans still compiles but swaps the reported states.
        wifiSettingEnabled = wifiSetting;
        tetherEnabled = tether;
        this.tetherSize = tetherSize;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.TETHER_RES;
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
        // -2 marks cancellation, kept distinct from the -1 failure code.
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
