package jp.co.welrirel.android.passnow.model;

import android.widget.ImageView;

/**
 * パス一覧のItem表示に使用するRowHolder。
 *
 */
class ThumbnailHolder extends RowHolder{
    /** サムネイル画像の表示フィールド */
    ImageView thumbnail;
    /** 未保存データであることを示すアイコン表示フィールド */
    ImageView saveDataIcon;
}
