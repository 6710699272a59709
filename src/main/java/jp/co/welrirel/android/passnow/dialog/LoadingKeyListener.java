/*
 * Back-key handler for CommonLoadingDialogFragment that dismisses it and notifies its listener
 * when back is released.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * ダイアログキー処理.
 *
 */
class LoadingKeyListener implements DialogInterface.OnKeyListener {

	/**親フラグメントのインスタンス.*/
	final CommonLoadingDialogFragment fragment;

	/**
	 * コンストラクタクラス.
	 *
	 * @param fragment 親フラグメントインスタンス
	 */
	LoadingKeyListener(CommonLoadingDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the release counts, so one press gives one callback; without a listener nothing is
		// done.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
			if (this.fragment.mOnCallBackCommonLoadingDialogFragmentListener != null) {
				this.fragment.dialogFragmentDismiss();
				this.fragment.mOnCallBackCommonLoadingDialogFragmentListener.onCallBackCommonLoadingDialogFragment();
			}
		}
		// Never consumes the event, so the dialog's default handling still runs.
		return false;
	}
}
