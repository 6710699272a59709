/*
 * Back-key handler for a dialog: when the key is released it dismisses the dialog and reports a
 * failed result to the activity's quickReplyCallback, if one is set.
 */
package jp.co.welrirel.android.passnow;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * ダイアログでBackキーが押された時の処理。
 */
class IncomingBackKeyListener implements DialogInterface.OnKeyListener {

	final PassnowIncomingShowActivity outer;

	IncomingBackKeyListener(PassnowIncomingShowActivity a) {
		outer = a;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// Acting only on ACTION_UP keeps the down and up events of one press from reporting
			// twice.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				dialog.dismiss();
				if (this.outer.quickReplyCallback != null) {
					this.outer.quickReplyCallback.onPairResult(false, null,
							-1);
				}
			}
		}
		// Returning false leaves the key event unconsumed, so the dialog's own key handling still
		// runs.
		return false;
	}
}
