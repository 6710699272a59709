package jp.co.welrirel.android.passnow.model;

import jp.co.welrirel.android.passnow.util.ListItemType;

/**
 * GridViewに自作、その他ヘッダ項目を表示するための種別Item。
 *
 */
public class OtherHeaderItem extends ListItemBase {
    /** ログのフィルタタグ */
    protected static final String logTag = new StringBuilder(OtherHeaderItem.class.getSimpleName()).append("-")
            .toString();

    /**
     * コンストラクタ。
     * viewTypeに自作、その他項目をあらわす値を設定する。
     */
    public OtherHeaderItem() {
        // PassListAdapter binds this type with the other-header layout and shows otherHeaderCount
        // on it.
        setViewType(ListItemType.ITEM_VIEW_TYPE_OTHER_HEADER.ordinal());
    }
}
