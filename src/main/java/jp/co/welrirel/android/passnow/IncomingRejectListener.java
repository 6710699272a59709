/*
 * Reject button handler that stops the incoming alerts, then finishes the incoming activity.
 */
package jp.co.welrirel.android.passnow;

import android.view.View;

class IncomingRejectListener implements View.OnClickListener {
	final PassnowIncomingShowActivity outer;

	IncomingRejectListener(PassnowIncomingShowActivity a) {
		outer = a;
	}

	@Override
	public void onClick(View v) {
		outer.stopIncomingAlerts();
		outer.finish();

	}
}
