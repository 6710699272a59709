package jp.co.welrirel.android.passnow.protocol;

/**
 * タグインタフェース。<br>
 *
 * Marks the SMS messages (SENDSMS_REQ and SENDSMS_RES), for which isQuickResponseSupported is true.
 */
public interface QuickResponseMessage {
}
