package jp.co.welrirel.android.passnow.protocol;

/**
 * TransferStatus.<br>
 *
 * 通信状態を表す。<br>
 * <br>
 */
public interface TransferStatus {

    /**
     * isTetherEnabled.<br>
     *
     * @return isTetherEnabled テザリングが可能なら真
     *
     */
    public boolean isTetherEnabled();

    /**
     * isWifiSettingEnabled.<br>
     *
     * @return isWifiSettingEnabled Wi-Fi設定が可能なら真
     *
     */
    public boolean isWifiSettingEnabled();

    /**
     * getTetherSize.<br>
     *
     * @return テザリングサイズ
     */
    public long getTetherSize();

}
