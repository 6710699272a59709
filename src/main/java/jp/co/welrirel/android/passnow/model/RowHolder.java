/*
 * The common holder base gives every selectable row type its check box.
 */
package jp.co.welrirel.android.passnow.model;

import android.widget.CheckBox;

/**
 * パス一覧のItem表示に使用するRowHolderの基底クラス。
 *
 */
public class  RowHolder {
    /** 選択用CheckBox表示フィールド */
    CheckBox checkBox;

    protected RowHolder() {}
}
