/*
 * Opens the notification filter screen with this fragment's arguments on click, and does nothing
 * while the fragment's click flag is set.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.View;

class NotificationFilterClickListener implements View.OnClickListener {
	final TopFragment fragment;

	NotificationFilterClickListener(final TopFragment outer) {
		fragment = outer;
	}

	@Override
	public void onClick(final View view) {
		if(fragment.mClickFlg) {
			jp.co.welrirel.android.passnow.util.DebugLog.logErrorMessage("Cancel continuous click the NotificationFilter button.");
			return;
		}
		fragment.startNextFragment(new NotificationFilterFragment(), fragment.getArguments());
	}

}
