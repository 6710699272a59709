package jp.co.welrirel.android.passnow;

import android.view.View;

class CalledPairCloseListener implements View.OnClickListener {
	final PassnowCalledPairDeviceShowActivity outer;

	CalledPairCloseListener(PassnowCalledPairDeviceShowActivity a) {
		outer = a;
	}

	/**
	 * Stops the alert first, then finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		this.outer.stopAlert();
		this.outer.finish();
	}
}
