/*
 * Returns to the top screen when the back key is released and reports the event as handled. Every
 * other key or action returns false, so normal key handling goes on.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.KeyEvent;
import android.view.View;

class UserGuideKeyListener implements View.OnKeyListener {
	final UserGuideFragment fragment;

	UserGuideKeyListener(final UserGuideFragment outer) {
		fragment = outer;
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean result = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// 戻るキーは離した時だけ処理する
			if(event.getAction() == KeyEvent.ACTION_UP) {
				fragment.startTopFragment();
				result = true;
			}
			break;
		default:
			break;
		}
		return result;
	}
}
