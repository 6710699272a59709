/*
 * Marks a list entry as the dummy header, so PassListAdapter draws it with the dummy layout as a
 * disabled placeholder cell that has no check box and no data of its own.
 */
package jp.co.welrirel.android.passnow.model;

import jp.co.welrirel.android.passnow.util.ListItemType;

/**
 *GridViewに先頭項目表示するダミーヘッダ種別Item。
 *ヘッダ項目と確認するためにのみ使用される。
 *
 */
public class DummyHeaderItem extends ListItemBase{
    /** ログのフィルタタグ */
    protected static final String logTag = new StringBuilder(DummyHeaderItem.class.getSimpleName()).append("-").toString();

    /**
     * コンストラクタ。
     * viewTypeにダミーヘッダ項目をあらわす値を設定する。
     */
    public DummyHeaderItem(){
        setViewType(ListItemType.ITEM_VIEW_TYPE_DUMMY_HEADER.ordinal());
    }
}
