package jp.co.welrirel.android.passnow.protocol;

/**
 * 送信データを示すメッセージを表現するインタフェース。<br>
 * <br>
 *
 */
public interface TransferMessage {

    /**
     * getMESSAGE_TYPE.<br>
     *
     * @return メインメッセージタイプ
     */
    public MessageType getMESSAGE_TYPE();

    /**
     * getAppVersion.<br>
     * 先方アプリの持つバージョンを取得する。<br>
     *
     * @return 先方のアプリバージョン
     */
    public String getAppVersion ();

    /**
     * isDataTransferdSupported(データ転送がサポートされている).<br>
     *
     * @return データ転送がサポートされているかどうかの判定
     */
    public boolean isDataTransferdSupported();

    /**
     * isRealContentTransferdSupported(本体の転送がサポートされている).<br>
     *
     * @return 本体の転送がサポートされているかどうかの判定
     */
    public boolean isRealContentTransferdSupported();

    /**
     * isBookmarkSupported(ブックマークの転送がサポートされている).<br>
     *
     * @return ブックマークの転送がサポートされているかどうかの判定
     */
    public boolean isBookmarkSupported();

    /**
     * getDeviceName.<br>
     * 先方の端末名を取得する。<br>
     *
     * @return 先方の端末名
     */
    public String getDeviceName ();

    /**
     * getBlockSize.<br>
     * ブロックサイズを取得する。<br>
     *
     * @return ブロックサイズ
     */
    public int getBlockSize();

    /**
     * getPairSettingState.<br>
     * ペア設定状態を取得する。<br>
     *
     * @return ペア設定状態
     */
    public int getPairSettingState();

    /**
     * getHasTelephony.<br>
     * 電話所持の有無を取得する。<br>
     *
     * @return 電話所持の有無
     */
    public String getHasTelephony();

    /**
     * isDeviceInfoContained.<br>
     * デバイス情報を含有しているかどうかの判定。<br>
     *
     * @return デバイス情報を含有しているかどうかの判定
     */
    public boolean isDeviceInfoContained();

    /**
     * setCancelResult.<br>
     * 通信結果の状態を「CANCEL」にセットする。<br>
     */
    public void setCancelResult();

    /**
     * getResult.<br>
     * 通信結果を取得する。<br>
     * @return 通信結果
     */
     public int getResult();


     /**
      * 分割配信かどうか.<br>
      * @return true:分割配信
      */
     public boolean isSeparateDelivary();

     /**
      * 最終データに到達したかどうか.<br>
      * @return true:最終データに到達
      */
     public boolean isReachLast();

     /**
      * 一時ファイルへの書き込みが必要かどうか.<br>
      * @return true:一時ファイルへの書き込みが必要
      */
     public boolean isTemporaryFileNeededRead();

     /**
      * isConflictedWifi.<br>
      * 通信実施と既存通信の衝突をしているかどうかを取得する。<br>
      *
      * @return 通信実施と既存通信の衝突をしていればtrue/していなければfalse
      */
     public boolean isConflictedWifi();

    /**
     * getTransSize.<br>
     * 転送データサイズを取得する。<br>
     *
     * @return 転送データサイズ
     */
    public int getTransSize();

    /**
     * getOffset.<br>
     * 転送済みデータサイズを取得する。<br>
     *
     * @return 転送済みデータサイズ
     */
    public long getOffset();

    /**
     * MACアドレス取得.<br>
     * wifiのMACアドレスを取得する。<br>
     *
     * @return wifiのMACアドレス
     */
    public String getWifiMacAddress();

}
