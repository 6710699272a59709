/*
 * Positive-button handler for CommonAlertDialogFragment that mirrors the negative one but reports
 * true: the dismiss always happens first, and the callback only when a listener exists.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;

/**
 * ダイアログポジティブ処理.
 *
 */
class AlertPositiveListener implements DialogInterface.OnClickListener {

	/**親フラグメントのインスタンス.*/
	final CommonAlertDialogFragment fragment;

	/**
	 * コンストラクタクラス.
	 *
	 * @param fragment 親フラグメントインスタンス
	 */
	AlertPositiveListener(CommonAlertDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dialog消去
		this.fragment.dialogFragmentDismiss();
		if (this.fragment.mOnCallBackCommonAlertDialogFragmentListener != null) {
			this.fragment.mOnCallBackCommonAlertDialogFragmentListener.onCallBackCommonAlertDialogFragment(true);
		}
	}
}
