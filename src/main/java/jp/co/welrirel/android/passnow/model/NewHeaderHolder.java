package jp.co.welrirel.android.passnow.model;

import android.widget.TextView;

/**
 * 新着ヘッダ項目形式のRowHolder。
 *
 */
class NewHeaderHolder extends RowHolder{
    /** ヘッダ上の件数表示フィールド */
    TextView label;
}
