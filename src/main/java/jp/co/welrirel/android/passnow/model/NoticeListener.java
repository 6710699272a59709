package jp.co.welrirel.android.passnow.model;

/**
 * 通知セッティングの変更を受け取るリスナ。
 *
 */
public interface NoticeListener {
    /**
     * 通知セッティング変更
     * @param key   変更のあった通知種別
     * @param sts   変更後のステータス
     */
    void onChangeNotice(String key,boolean sts);
}
