package jp.co.welrirel.android.passnow.protocol;

/**
 * CountProvider.<br>
 *
 * 3つの数値を表現するクラスに対して使用する。<br>
 * <br>
 */
public interface CountProvider {

    /**
     * getFirstCount.
     *
     * @return 1つ目の数値
     */
    public int getFirstCount();

    /**
     * getSecondCount.
     *
     * @return 2つ目の数値
     */
    public int getSecondCount();

    /**
     * getThirdCount.
     *
     * @return 3つ目の数値
     */
    public int getThirdCount();

}
