/*
 * Records what is known about the paired peer: identifiers, name, app version, and the telephony
 * and Wi-Fi Direct owner flags. It also holds optional Wi-Fi setting, tether state and tether size
 * values, each with its own set-marker, so a value never reported can be told apart from one
 * reported as false or 0. It is built either empty or from a received TransferMessage, and its
 * check methods decide from the peer's name and version whether features are supported.
 */
package jp.co.welrirel.android.passnow.protocol.paired;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommSendInfoMessage;
import jp.co.welrirel.android.passnow.util.VersionChecker;

public class DeviceInfo {
    /** connection id. */
    @SerializedName(value = "DATA_CONN_ID________")
    public long connectionId;
    /** bluetooth mac address. */
    @SerializedName(value = "DATA_CONN_BTMACADDR_")
    public String btMacAddress;
    /** mac address. */
    @SerializedName(value = "DATA_CONN_WFMACADDR_")
    public String wifiMacAddress;
    /** device name. */
    @SerializedName(value = "DATA_CONN_DEVICENAME")
    public String deviceName;
    /** app version. */
    @SerializedName(value = "DATA_CONN_APPVERSION")
    public String appVersion;
    /** has telephony. */
    @SerializedName(value = "DATA_CONN_HAS_TEL___")
    public boolean hasTelephony;
    /** is wifi direct owner. */
    @SerializedName(value = "IAMWIFIDIRECTOWNER__")
    public boolean isWifiDirectOwner;

    /** wifiSettingEnabled が設定済みか. */
    private boolean wifiSettingEnabledSet = false;
    private boolean wifiSettingEnabled;
    /** tetherEnabled が設定済みか. */
    private boolean tetherEnabledSet = false;
    private boolean tetherEnabled;

    /** tetherSize が設定済みか. */
    private boolean tetherSizeSet = false;
    private long tetherSize;

    /** コンストラクタ. */
    public DeviceInfo() {
        super();
        // These explicit resets repeat the Java defaults and field initializers, leaving no value
        // marked as set.
        connectionId = 0;
        btMacAddress = null;
        wifiMacAddress = null;
        deviceName = null;
        appVersion = null;
        hasTelephony = false;
        isWifiDirectOwner = false;
        wifiSettingEnabledSet = false;
        wifiSettingEnabled = false;
        tetherEnabledSet = false;
        tetherEnabled = false;
        tetherSizeSet = false;
        tetherSize = 0;
    }

    public DeviceInfo(String btMacAddr, TransferMessage msg) {
        super();
        // msg supplies the string fields; getHasTelephony must not return null, because equals is
        // called on its result directly.
        String wfMacAddr = msg.getWifiMacAddress();
        String deviceName = msg.getDeviceName();
        String hasTelephonyStr = msg.getHasTelephony();
        String appVersion = msg.getAppVersion();

        // connectionId stays 0 and all three set-markers stay false in this constructor.
        this.btMacAddress = btMacAddr;
        this.wifiMacAddress = wfMacAddr;
        // Only the exact text "true" gives true; "TRUE" or "1" give false.
        this.hasTelephony = hasTelephonyStr.equals("true");
        this.deviceName = deviceName;
        this.appVersion = appVersion;
        if (msg instanceof CommSendInfoMessage) {
            // Stores the inverse of the message's isWifiDirectOwner value, so true in the message
            // becomes false here; any other message type gives false.
            this.isWifiDirectOwner = !((CommSendInfoMessage) msg).isWifiDirectOwner();
        }
        else {
            this.isWifiDirectOwner = false;
        }
    }


    public void setTetherSize(long tetherSize) {
        // Marks the size as set even when it is 0, so a size of 0 set here differs from one never
        // set.
        this.tetherSizeSet = true;
        this.tetherSize = tetherSize;
    }

    public void setWifiSettingEnabled(boolean value) {
        // Stores the value and raises its marker, so a false stored here counts as reported.
        wifiSettingEnabled = value;
        wifiSettingEnabledSet = true;
    }

    public boolean isWifiSettingEnabledSet() {
        return wifiSettingEnabledSet;
    }

    /**
     * Only the marker is reset; the stored flag value stays until the next setWifiSettingEnabled.
     */
    public void clearWifiSettingEnabledSet() {
        this.wifiSettingEnabledSet = false;
    }

    public void setTetherEnabled(boolean value) {
        tetherEnabled = value;
        tetherEnabledSet = true;
    }

    public boolean isTetherEnabledSet() {
        return tetherEnabledSet;
    }

    public boolean isTetherEnabled() {
        return tetherEnabled;
    }

    public void clearTetherEnabledSet() {
        // The stored tetherEnabled value survives, and isTetherEnabled keeps returning it after
        // the marker is cleared.
        this.tetherEnabledSet = false;
    }

    public boolean isSupportedDevice() {
        // Putting the literal first makes a null deviceName count as supported; any name other
        // than the four listed returns true.
        return !"SF010".equals(deviceName)
            && !"SH-06G".equals(deviceName)
            && !"NP501SH".equals(deviceName)
            && !"NP504SH".equals(deviceName);
    }

    public boolean isTetheringSupported() {
        // Rejects the same four names as isSupportedDevice plus five more, so every name that
        // fails isSupportedDevice also fails here.
        return !"SF010".equals(deviceName)
            && !"SH-06G".equals(deviceName)
            && !"NP501SH".equals(deviceName)
            && !"NP504SH".equals(deviceName)
            && !"SF040".equals(deviceName)
            && !"SH-01J".equals(deviceName)
            && !"NP601SH".equals(deviceName)
            && !"NP602SH".equals(deviceName)
            && !"SH-N01".equals(deviceName);
    }

   /**
     *  対向機器がサポートされたバージョンかの判定.
     *  @return true:対向機器はサポートされたバージョン / false:サポート外のバージョン
     */
    public boolean isSupportedByHost() {
        // バージョンが取れなかった場合はとりあえず対応バージョンにしておく
        if(appVersion != null) {
            // A new VersionChecker is built on each call with a null argument; a parse result of
            // exactly 1 rejects the peer, and any other result passes.
            VersionChecker versionChecker = new VersionChecker(null);
            if(versionChecker.parseVersionCode(appVersion) == 1) {
                return false;
            }
        }
        // SHF31は除外
        if(deviceName != null) {
            if(deviceName.equals("SHF31")) {
                return false;
            }
        }
        return true;
    }

    /**
     *  対向機器がサポートされたバージョンかの判定.
     *  @return true:対向機器はサポートされたバージョン / false:サポート外のバージョン
     */
    public boolean isSearchFunctionSupported() {
        // Applies the same version and name checks as isSupportedByHost, so both methods return
        // the same answer for the same data.
        if(appVersion != null) {
            VersionChecker versionChecker = new VersionChecker(null);
            if(versionChecker.parseVersionCode(appVersion) == 1) {
                return false;
            }
        }
        if(deviceName != null) {
            if(deviceName.equals("SHF31")) {
                return false;
            }
        }
        return true;
    }

    /**
     *  対向機器が「SHF31」かの判定.
     *  @return true:対向機器はSHF31ではない / false:対向機器はSHF31
     */
    public boolean isNotShf31Device() {
        // A null deviceName returns true; only an exact, case-sensitive match returns false.
        if(deviceName != null) {
            if(deviceName.equals("SHF31")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Only deviceName and the owner flag are printed; addresses and versions are left out.
        StringBuffer buff = new StringBuffer();
        // device name
        buff.append("DeviceName=" + deviceName + " ");
        buff.append("GroupOwner=" + isWifiDirectOwner + " ");
        return buff.toString();
    }

}
