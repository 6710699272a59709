package jp.co.welrirel.android.passnow.model;

import android.graphics.Bitmap;

/**
 * 通知フィルタ設定画面の1行分のItem。
 *
 */
public class NotificationFilterItem {
    /** 通知フィルタテーブルの_id */
    private String id;

    /** アプリケーションのアイコン */
    private Bitmap icon;

    /** アプリケーション名 */
    private String title;

    /** 通知を転送しないか否か(filter_flag が 1) */
    private boolean selected;

    /**
     * コンストラクタ。
     *
     * @param id        通知フィルタテーブルの_id
     * @param icon      アプリケーションのアイコン
     * @param title     アプリケーション名
     * @param selected  通知を転送しない場合はtrue
     */
    public NotificationFilterItem(String id, Bitmap icon, String title, boolean selected) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.selected = selected;
    }

    /**
     * アイコンを取得する。
     *
     * @return アイコン
     */
    public Bitmap getIcon() {
        return this.icon;
    }

    /**
     * アプリケーション名を取得する。
     *
     * @return アプリケーション名
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 通知を転送しないか否かを取得する。
     *
     * @return 通知を転送しない場合はtrue
     */
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * フィルタ設定変更時のキーを取得する。
     *
     * @return 通知フィルタテーブルの_id
     */
    public String getKey() {
        return this.id;
    }

    /**
     * 通知フィルタのIDを取得する。
     *
     * @return 通知フィルタテーブルの_id
     */
    public String getFilterId() {
        return this.id;
    }

    /**
     * 通知を転送しないか否かを設定する。
     *
     * @param filterFlag  通知を転送しない場合はtrue
     */
    public void setFilterFlag(boolean filterFlag) {
        this.selected = filterFlag;
    }
}
