package jp.co.welrirel.android.passnow.dialog;

/** CommonLoadingDialogFragmentのインターフェース.
 *
 */
public interface CommonLoadingDialogListener {
	/**
	 * キャンセルボタン押下時の処理.
	 */
	public void onCallBackCommonLoadingDialogFragment();
}
