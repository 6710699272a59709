package jp.co.welrirel.android.passnow.protocol;

/**
 * BinaryContent.<br>
 *
 * 転送物を得る。<br>
 * <br>
 */
public interface BinaryContent {

    /**
     * getContent.
     *
     * @return getContent
     *
     */
    public byte[] getContent();

    /**
     * setContent.
     *
     * @param content byte[]
     *
     */
    public void setContent(byte[] content);

    /**
     * release.
     *
     * コンテントの解放.
     */
    public void release();
}
