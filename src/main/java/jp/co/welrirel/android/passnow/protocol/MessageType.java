package jp.co.welrirel.android.passnow.protocol;

/**
 * メッセージ種別を示すenum.<br>
 * <br>
 *
 */


public enum MessageType {

    /** 通信開始要求. */
    CONN_COMM_REQUEST,
    /** 通信開始応答. */
    CONN_COMM_RESPONSE,
    /** 通信実行情報送信. */
    CONN_COMM_SENDINFO,
    /** 通信開始完了通知. */
    CONN_COMM_START,
    /** 通信開始完了受信完了通知. */
    CONN_COMM_OK,
    /** 通信開始NG通知. */
    CONN_COMM_NG,

    /** 通信準備完了受信完了通知. */
    SYNC_PREPARE_OK,
    /** 送信情報通知. */
    SEND_COMM_SENDINFO,
    /** 送信側で通信準備完了の受信完了通知. */
    SEND_COMM_OK,

    /** 着信情報要求. */
    CONN_REQUEST_PHONE,
    /** 着信情報応答. */
    CONN_RESPONSE_PHONE,
    /** 着信情報通知. */
    CONN_REQUEST_NOTIFY,
    /** 着信情報通知受信完了. */
    CONN_RESPONSE_NOTIFY,
    /** 着信後アクティビティ表示要求. */
    CONN_REQUEST_INCOME,
    /** 着信後アクティビティ表示完了. */
    CONN_RESPONSE_INCOME,
    /** アクティビティ表示要求. */
    CONN_REQUEST_ACTVIEW,
    /** アクティビティ表示完了. */
    CONN_RESPONS_ACTVIEW,
    /** Wi-Fi通信開始. */
    CONN_COMM_WF_START,
    /** コネクション確立のお互いに排他. */
    CONN_CONFLICT_BOTH,
    /** コネクション確立中断の排他. */
    CONN_CONFLICT_CONN,
    /** コネクション確立中断の排他受信完了. */
    CONN_CONFLICT_RES,

    /** カタログの要求. */
    CATALOG_REQ,
    /** カタログの返答. */
    CATALOG_RES,
    /** サムネイルの要求. */
    THUMB_REQ,
    /** サムネイルの返答. */
    THUMB_RES,
    /** コンテント要求. */
    CONTENT_REQ,
    /** コンテント返答. */
    CONTENT_RES,
    /** テザリング表示要求. */
    TETHER_REQ,
    /** テザリング表示完了. */
    TETHER_RES,
    /** Wi-Fiネットワーク情報要求. */
    WIFIINFO_REQ,
    /** Wi-Fiネットワーク情報応答. */
    WIFIINFO_RES,
    /** 接続確認要求. */
    CCONNECT_REQ,
    /** 接続確認応答. */
    CCONNECT_RES,
    /** デバイス情報を要求. */
    DEVICEINFO_REQ,
    /** デバイス情報を返答. */
    DEVICEINFO_RES,
    /** キャンセル要求. */
    CANCEL_REQ,
    /** キャンセル応答. */
    CANCEL_RES,
    /** 切断要求. */
    DISCONNECT_REQ,
    /** 切断応答. */
    DISCONNECT_RES,
    /** ペアリング解除要求. */
    REMOVEPAIR_REQ,
    /** ペアリング解除完了. */
    REMOVEPAIR_RES,
    /** Wi-Fi接続終了. */
    WIFICCONNECT_QUIT,
    /** Wi-Fi接続切断要求. */
    WIFIQUIT_REQ,
    /** Wi-Fi接続切断を受信完了通知. */
    WIFIQUIT_RES,
    /** ペアリング完了. */
    PAIRING_COMPLETE,
    /** SMS送信要求. */
    SENDSMS_REQ,
    /** SMS送信応答. */
    SENDSMS_RES,
    /** 検索開始要求. */
    SEARCHSTART_REQ,
    /** 検索開始応答. */
    SEARCHSTART_RES,
    /** 検索中要求. */
    SEARCHIND_REQ,
    /** 検索中応答. */
    SEARCHIND_RES,
    /** 検索終了要求. */
    SEARCHEND_REQ,
    /** 検索終了応答. */
    SEARCHEND_RES,

    /** 着信後アクティビティ表示要求. */
    CONN_REQUEST2_INCOME,
    /** 着信後アクティビティ表示完了. */
    CONN_RESPONS2_INCOME,

    /** ブックマークの要求. */
    BOOKMARK_REQ,
    /** ブックマークの返答. */
    BOOKMARK_RES,

    /** 不明. */
    UNKNOWN,
}
