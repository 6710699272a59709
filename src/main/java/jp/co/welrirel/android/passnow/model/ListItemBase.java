/*
 * Base of every entry in the path list. It holds the view type that PassListAdapter reads through
 * getItemViewType to choose a row layout and holder, and a checked flag that thumbnail rows set
 * from their dirty state.
 */
package jp.co.welrirel.android.passnow.model;

/**
 * ListViewに登録する項目の基底クラス。
 *
 */
public class ListItemBase {
    /** ログのフィルタタグ */
    protected static final String logTag = new StringBuilder(ListItemBase.class.getSimpleName()).append("-").toString();

    /** 表示形式を識別するための識別子 */
    private int  viewType = -1;

    /** 選択状態を表す */
    @SuppressWarnings("unused")
    private boolean checked = false;

    /**
     * コンストラクタ。
     */
    public ListItemBase(){}

    /**
     * 表示形式を識別するための識別子を取得する
     * 
     * @return 識別子
     */
    protected int getViewType() {
        // Stays -1 unless a subclass constructor sets it; every shown subclass sets the ordinal of
        // a ListItemType constant.
        return this.viewType;
    }

    /**
     * 表示形式を識別するための識別子を設定する
     * 
     * @param viewType
     *            識別子
     */
    protected void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * 選択状態を設定する。
     * @param v 選択した場合はtrue
     */
    protected void setChecked(boolean v){
        this.checked = v;
    }
}
