package jp.co.welrirel.android.passnow.protocol;

/**
 * FunctionProvider.<br>
 *
 * 機能番号と機能タイプを表現するクラスに対して使用する。<br>
 * <br>
 */
public interface FunctionProvider {

    /**
     * getFunction.
     *
     * @return 機能番号
     */
    public int getFunction();

    /**
     * getEffectiveFunction.
     *
     * @return 実行する機能番号（機能番号が1000の場合は機能タイプ）
     */
    public int getEffectiveFunction();

    /**
     * getFunctionType.
     *
     * @return 機能タイプ
     */
    public int getFunctionType();

}
