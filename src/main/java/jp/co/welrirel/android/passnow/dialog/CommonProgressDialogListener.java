package jp.co.welrirel.android.passnow.dialog;

/** CommonProgressDialogFragmentのインターフェース.
 *
 */
public interface CommonProgressDialogListener {
	/** キャンセル時の処理.
	 *
	 * @param progress 通知値
	 */
	public void onCallBackCommonProgressDialogFragment(int progress);
}
