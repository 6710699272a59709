/*
 * Opens the fragment's finish confirmation dialog when the back key is released on the focused
 * root view.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.KeyEvent;
import android.view.View;

/**
 * 戻るキー押下リスナークラス.
 */
class ContentsBackKeyListener implements View.OnKeyListener {

    final ContentsListFragment mFragment;

    /**
     * コンストラクタ.
     * @param fragment フラグマント
     */
    ContentsBackKeyListener(ContentsListFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both the down and the up event of the back key are consumed, so default back handling
        // does not run; any other key returns false.
        boolean bRet = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mFragment.startFinishingDialogFragment();
            }
        } else {
            bRet = false;
        }
        return bRet;
    }
}
