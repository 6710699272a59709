/*
 * Cancel-button handler for CommonProgressDialogFragment that reports 0 to the target fragment's
 * listener.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;

/**
 * プログレスダイアログのキャンセル処理.
 *
 */
class ProgressCancelListener implements DialogInterface.OnClickListener {

	/**親フラグメントのインスタンス.*/
	final CommonProgressDialogFragment fragment;

	/**
	 * コンストラクタクラス.
	 *
	 * @param fragment 親フラグメントインスタンス
	 */
	ProgressCancelListener(CommonProgressDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The listener must be set, since it is called directly, and this handler does not dismiss
		// the fragment itself.
		this.fragment.mOnCallBackCommonProgressDialogFragment.onCallBackCommonProgressDialogFragment(0);
	}
}
