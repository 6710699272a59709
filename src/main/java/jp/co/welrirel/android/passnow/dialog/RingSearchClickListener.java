/*
 * Shows the fragment's ring search alert dialog on every click, with no click-flag guard.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.View;

class RingSearchClickListener implements View.OnClickListener {
	final TopFragment fragment;

	RingSearchClickListener(final TopFragment outer) {
		fragment = outer;
	}

	@Override
	public void onClick(final View view) {
		fragment.startCommonAlertDialogFragmentForRingSerch();
	}
}
