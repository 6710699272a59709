package jp.co.welrirel.android.passnow;

/**
 * 着信・ペア結果のコールバック。
 */
public interface ResultCallback {

	/**
	 * b is success, s the chosen text and i its index. A back press sends false, null, -1.
	 */
	public void onPairResult(boolean b, String s, int i);
}
