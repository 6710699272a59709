/*
 * Back-key handler for CommonProgressDialogFragment: a back release with a listener present
 * dismisses the fragment and reports 0, the same value the cancel button sends.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * プログレスダイアログのキー処理.
 *
 */
class ProgressKeyListener implements DialogInterface.OnKeyListener {

	/**親フラグメントのインスタンス.*/
	final CommonProgressDialogFragment fragment;

	/**
	 * コンストラクタクラス.
	 *
	 * @param fragment 親フラグメントインスタンス
	 */
	ProgressKeyListener(CommonProgressDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (this.fragment.mOnCallBackCommonProgressDialogFragment != null) {
				this.fragment.dialogFragmentDismiss();
				this.fragment.mOnCallBackCommonProgressDialogFragment.onCallBackCommonProgressDialogFragment(0);
			}
		}
		// Returning false leaves the event to the dialog's default handling.
		return false;
	}
}
