/*
 * Stops grid touches made with more than one finger, letting single-finger touches reach the
 * grid's own handling.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

class MultiTouchListener implements View.OnTouchListener {

    final ContentsListFragment mFragment;

    MultiTouchListener(ContentsListFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, while false lets the grid handle it as a normal tap
        // or scroll.
        boolean result = true;
        // タッチした数を獲得
        int touchCount = MotionEventCompat.getPointerCount(event);
        // ２つ以上だとtouchを終了
        if (touchCount > 1) {
            result = true;
            // タッチ無効
        } else {
            result = false;
        }
        return result;
    }
}
