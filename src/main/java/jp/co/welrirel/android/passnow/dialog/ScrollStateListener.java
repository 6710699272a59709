/*
 * Watches grid scrolling for the contents list. A fling cancels pending work in the connection
 * worker and puts the adapter into flinging mode. The first state after that which is not a fling
 * clears the mode and redraws the visible cells. onScroll does nothing.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.widget.AbsListView;

import jp.co.welrirel.android.passnow.util.AppLog;

class ScrollStateListener implements AbsListView.OnScrollListener {
    final ContentsListFragment fragment;

    ScrollStateListener(ContentsListFragment fragment) {
        this.fragment = fragment;
    }

    //スクロール中
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    //スクロールの状態変化
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        AppLog.logAppError(ContentsListFragment.CURRENT_CLASS_TAG + "scrollState     = " + scrollState);
        switch (scrollState) {
            case SCROLL_STATE_FLING:
                //フリック操作中
                fragment.mConnectionWorker.cancelExecutedFunctions();
                fragment.mAdapter.setFlinging(true);
                break;
            default:
                //フリック操作を終えたとき
                if (fragment.mAdapter.isFlinging()) {
                    fragment.mAdapter.setFlinging(false);
                    fragment.mGridView.invalidateViews();
                }
                break;
        }
    }
}
