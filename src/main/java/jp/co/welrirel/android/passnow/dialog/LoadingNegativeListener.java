/*
 * Negative-button handler for CommonLoadingDialogFragment.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;

/**
 * ダイアログネガティブ処理.
 */
class LoadingNegativeListener implements DialogInterface.OnClickListener {

	/**親フラグメントのインスタンス.*/
	final CommonLoadingDialogFragment fragment;

	/**
	 * コンストラクタクラス.
	 *
	 * @param fragment 親フラグメントインスタンス
	 */
	LoadingNegativeListener(CommonLoadingDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Unlike the alert handlers, the dismiss is also skipped when no listener is set, so the
		// click then does nothing here.
		if (this.fragment.mOnCallBackCommonLoadingDialogFragmentListener != null) {
			// Dialog消去
			this.fragment.dialogFragmentDismiss();
			this.fragment.mOnCallBackCommonLoadingDialogFragmentListener.onCallBackCommonLoadingDialogFragment();
		}
	}
}
