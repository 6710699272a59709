package jp.co.welrirel.android.passnow.model;

import android.widget.TextView;

/**
 * その他・自作ヘッダ項目形式のRowHolder。
 *
 */
class OtherHeaderHolder extends RowHolder{
    /** ヘッダ上の件数表示フィールド */
    TextView label;
}
