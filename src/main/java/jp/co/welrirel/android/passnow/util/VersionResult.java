/*
 * Outcomes of VersionChecker.compareVersion, seen from this device's side.
 */
package jp.co.welrirel.android.passnow.util;

public enum VersionResult {
    /**　自機と相手機のバージョンが一致した場合 */
    SAME_VERSION,
    /** 自分のデバイスが相手のデバイスより新しいバージョンの場合 */
    MYDEVICE_UPPER,
    /** 自分のデバイスが相手のデバイスより古いバージョンの場合 */
    PAIRDEVICE_UPPER,
    /** 比較に失敗した場合 */
    FAILED,
}
