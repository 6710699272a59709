/*
 * Negative-button handler for CommonAlertDialogFragment: it dismisses the fragment in every case,
 * then reports false to the listener resolved in onAttach.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;

/**
 * ダイアログネガティブ処理.
 *
 */
class AlertNegativeListener implements DialogInterface.OnClickListener {

	/**親フラグメントのインスタンス.*/
	final CommonAlertDialogFragment fragment;

	/**
	 * コンストラクタクラス.
	 *
	 * @param fragment 親フラグメントインスタンス
	 */
	AlertNegativeListener(CommonAlertDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dialog消去
		this.fragment.dialogFragmentDismiss();
		// The listener is null when neither the target fragment nor the activity implements the
		// interface.
		if (this.fragment.mOnCallBackCommonAlertDialogFragmentListener != null) {
			this.fragment.mOnCallBackCommonAlertDialogFragmentListener.onCallBackCommonAlertDialogFragment(false);
		}
	}
}
