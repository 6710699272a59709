package jp.co.welrirel.android.passnow.protocol;

/**
 *
 * 受信データ解析の結果を示す。<br>
 * <br>
 */
public enum ReceiveResult {

    /** 正常完了. */
    OK,
    /** 解析失敗. */
    NG,
    /** 続きのデータを受信する必要あり. */
    MORE_RECIEVE,
    /** ユーザーキャンセル. */
    USERCANCEL,
}
