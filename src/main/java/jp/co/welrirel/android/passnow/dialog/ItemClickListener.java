/*
 * Handles taps on the content grid, updating the fragment's section counters and header checks,
 * which the options menu then reads. A tap on a section header applies the header's new check
 * state to that section's items. A tap on a thumbnail toggles its selection when its check box is
 * visible and otherwise opens the file. Disabled cells are ignored, and the menu is rebuilt on
 * every tap.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;

import jp.co.welrirel.android.passnow.R;

class ItemClickListener implements AdapterView.OnItemClickListener {

    final ContentsListFragment mFragment;

    ItemClickListener(ContentsListFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent,
            View view,
            int position,
            long id) {
        // 保存状態でメニュー切り替え
        mFragment.getActivity().invalidateOptionsMenu();
        // 予め有効IDのものだけを抽出
        if (view.isEnabled()) {
            // 最初にヘッダーチェック
            // ヘッダ選択判定
            int positionType = mFragment.mAdapter.getItemViewType(position);
            // The end passed to setItemCheckAll is exclusive. The new header is at 0 with its [0]
            // items after it, so [0] + 1 ends that range; the other section ends at its header
            // position plus 1 plus its item count.
            if (positionType ==
                    jp.co.welrirel.android.passnow.util.ListItemType.ITEM_VIEW_TYPE_NEW_HEADER.ordinal()) {
                // ヘダー選択
                mFragment.setItemCheckAll(mFragment.mNewHeaderNum,
                        (int) (mFragment.mNewState[0] + 1));
                // no data
                if (mFragment.mNewState[1] == 0) {
                    // A section with no unsaved items has nothing to select, so the check the tap
                    // set on the header is undone.
                    mFragment.mGridView.setItemChecked(position, false);
                }
                // 切り替え
                mFragment.setTitle();
                // redraw
                mFragment.mGridView.invalidateViews();
                // ヘッダ選択判定
            } else if (positionType == jp.co.welrirel.android.passnow.util.ListItemType.
                    ITEM_VIEW_TYPE_OTHER_HEADER.ordinal()) {
                // データ選択
                mFragment.setItemCheckAll(mFragment.mOtherHeaderNum,
                        mFragment.mOtherHeaderNum + 1 + (int) mFragment.mOtherState[0]);
                // no data
                if (mFragment.mOtherState[1] == 0) {
                    // Same undo for the other section when all of its items are saved.
                    mFragment.mGridView.setItemChecked(position, false);
                }
                // 切り替え
                mFragment.setTitle();
                // redraw
                mFragment.mGridView.invalidateViews();
                // アイテム選択判定
            } else if (positionType ==
                    jp.co.welrirel.android.passnow.util.ListItemType.ITEM_VIEW_TYPE_THUMBNAIL.ordinal()) {
                // データ選択
                jp.co.welrirel.android.passnow.model.ContentItem itemBean =
                        (jp.co.welrirel.android.passnow.model.ContentItem) mFragment.mAdapter.getItem(position);
                // ItemCheck set
                SparseBooleanArray checklist = mFragment.mGridView.getCheckedItemPositions();
                // チエックボックス用のIDから所定の項目が表示されているか否かを判定する.
                if (view.findViewById(R.id.thumbnail_list_check).getVisibility() == View.VISIBLE) {
                    // アイテムの選択・選択解除によるデータ更新
                    // check on
                    // 全て選択でデータ更新
                    if (checklist.get(position)) {
                        // アイテム位置とヘッダー位置判定
                        // 残り写真のヘッダーがあり、
                        // そのヘッダーより現在のアイテムが大きい場合
                        if ((mFragment.mOtherHeaderNum <= position) && (mFragment.mOtherHeaderNum != -1)) {
                            // Positions after the other header belong to the other section; with
                            // no other header (-1), every item counts toward the new section. The
                            // grid has already flipped the check, so a checked position adds the
                            // item's count and size, and an unchecked one removes them.
                            mFragment.mOtherState[2]++;
                            mFragment.mOtherState[3] += itemBean.getContentSize();
                            // 新しい写真のアイテムの場合
                        } else {
                            mFragment.mNewState[2]++;
                            mFragment.mNewState[3] += itemBean.getContentSize();
                        }
                        // check of
                        // チェック外し
                    } else {
                        // アイテム位置とヘッダー位置判定
                        // 残り写真のヘッダーがあり、
                        // そのヘッダーより現在のアイテムが大きい場合
                        if ((mFragment.mOtherHeaderNum <= position) && (mFragment.mOtherHeaderNum != -1)) {
                            // After any count change, setItemCheckHedder updates each header to
                            // show whether its section is fully checked.
                            mFragment.mOtherState[2]--;
                            mFragment.mOtherState[3] -= itemBean.getContentSize();
                            // 新しい写真のアイテムの場合
                        } else {
                            mFragment.mNewState[2]--;
                            mFragment.mNewState[3] -= itemBean.getContentSize();
                        }
                    }
                    // 切り替え
                    mFragment.setTitle();
                    // ヘッダーチェック設定
                    mFragment.setItemCheckHedder();
                    // redraw
                    mFragment.mGridView.invalidateViews();
                    // サムネイルを押下した場合
                    // アクティビティ呼び出し
                } else {
                    // ItemCheckOff
                    checklist.delete(position);
                    // アクティビティ呼び出し
                    mFragment.startActivityActionView(parent, view, position);
                }
            }
        }
    }
}
