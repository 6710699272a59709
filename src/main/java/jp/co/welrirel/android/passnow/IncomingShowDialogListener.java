package jp.co.welrirel.android.passnow;

import android.app.Dialog;
import android.view.View;

/**
 * 入力ダイアログを表示するクリック処理。
 */
class IncomingShowDialogListener implements View.OnClickListener {
	final PassnowIncomingShowActivity outer;

	IncomingShowDialogListener(PassnowIncomingShowActivity a) {
		outer = a;
	}

	/**
	 * 入力ダイアログの表示
	 */
	@Override
	public void onClick(View v) {
		outer.stopRingtone();
		outer.stopVibration();
		outer.releaseWakeLock();
		Dialog dialog = outer.createQuickReplyDialog(null);
		dialog.show();

		// Sets quickReplyShown so the timeout task leaves the activity open while the dialog is shown.
		outer.app.setQuickReplyShown(true);
	}
}
