/*
 * Passes a click on the user guide's next button to startTopFragment, which opens the top screen
 * or asks to turn on Bluetooth.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.View;

class UserGuideButtonListener implements View.OnClickListener {
	final UserGuideFragment fragment;

	UserGuideButtonListener(final UserGuideFragment outer) {
		fragment = outer;
	}

	// リスナー実処理
	@Override
	public void onClick(final View v) {
		fragment.startTopFragment();
	}
}
