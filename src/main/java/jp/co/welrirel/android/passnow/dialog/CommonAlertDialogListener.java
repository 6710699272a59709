package jp.co.welrirel.android.passnow.dialog;

/** CommonAlertDialogFragmentのインターフェース.
 *
 */
public interface CommonAlertDialogListener {
	/** ボタン押下時の処理.
	 *
	 * @param isPositive 肯定ボタンか否定ボタンかの選択
	 */
	public void onCallBackCommonAlertDialogFragment(boolean isPositive);
}
