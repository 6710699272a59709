package jp.co.welrirel.android.passnow.protocol;

/**
 * TextProvider.<br>
 *
 * テキストを表現するクラスに対して使用する。<br>
 * <br>
 */
public interface TextProvider {

    /**
     * getText.
     *
     * @return テキスト
     */
    public String getText();

}
