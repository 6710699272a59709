package jp.co.welrirel.android.passnow.protocol;

/**
 * 着信リクエスト.
 */
public interface IncomingCall {
    /**
     * 着信状態を取得.<br>
     * @return 着信リクエストの状態
     */
    public int getIncomingStatus();
    /**
     * 着信回線名を取得.<br>
     * @return 着信回線名
     */
    public String getPersonalName();
    /**
     * 着信番号を取得.<br>
     * @return 着信番号
     */
    public String getPhoneNumber();
}
