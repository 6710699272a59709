/*
 * Marks a list entry as the new-items header, which PassListAdapter draws with a check box and the
 * newHeaderCount given to its constructor.
 */
package jp.co.welrirel.android.passnow.model;

import jp.co.welrirel.android.passnow.util.ListItemType;

/**
 * GridViewに新着ヘッダ項目を表示するための種別Item。
 *
 */
public class NewHeaderItem extends ListItemBase {
    /** ログのフィルタタグ */
    protected static final String logTag = new StringBuilder(NewHeaderItem.class.getSimpleName()).append("-").toString();

    /**
     * コンストラクタ。
     * viewTypeに新着ヘッダ項目をあらわす値を設定する。
     */
    public NewHeaderItem() {
        setViewType(ListItemType.ITEM_VIEW_TYPE_NEW_HEADER.ordinal());
    }
}
