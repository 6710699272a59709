package jp.co.welrirel.android.passnow.protocol;

/**
 * UrlProvider.<br>
 *
 * URLを提供するクラスに対して使用する。<br>
 * <br>
 */
public interface UrlProvider {

    /**
     * getUrl.
     *
     * @return URL
     *
     */
    public String getUrl();

}
