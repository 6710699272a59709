package jp.co.welrirel.android.passnow.protocol;

/**
 * マーカーインタフェース。<br>
 *
 * Marks the messages that complete the pair setting (CONN_COMM_SENDINFO and CONN_COMM_OK).
 */
public interface PairSettingMessage {
}
