/*
 * Key listener for the CommonAlertDialogFragment dialog. When the back key is enabled, releasing
 * back dismisses the dialog and sends a negative callback; otherwise every key is swallowed.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * ダイアログキー処理.
 *
 */
class AlertKeyListener implements DialogInterface.OnKeyListener {

	/**親フラグメントのインスタンス.*/
	final CommonAlertDialogFragment fragment;
	/**キャンセル可否.*/
	private final boolean backKeyEnabled;

	/**
	 * コンストラクタクラス.
	 *
	 * @param fragment 親フラグメントインスタンス
	 * @param keyBack 戻るキー有効可否
	 */
	AlertKeyListener(CommonAlertDialogFragment fragment, boolean keyBack) {
		this.fragment = fragment;
		this.backKeyEnabled = keyBack;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Starts as consumed, so with the back key disabled true is returned for every key and
		// back cannot close the dialog.
		boolean ret = true;

		if (this.backKeyEnabled) {
			// バックキーが有効なら、キャンセル処理
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				if (this.fragment.mOnCallBackCommonAlertDialogFragmentListener != null) {
					this.fragment.dialogFragmentDismiss();
					this.fragment.mOnCallBackCommonAlertDialogFragmentListener.onCallBackCommonAlertDialogFragment(false);
				}
			}
			// Returning false leaves the event to the dialog's default handling.
			ret = false;
		}

		return ret;
	}
}
