package jp.co.welrirel.android.passnow;

/**
 * 着信・ペア結果のコールバック。
 */
public interface ResultCallback {

	/**
	 * success, the chosen text and its index. A back press sends false, null, -1.
	 */
	public void onPairResult(boolean success, String text, int index);
}
