package jp.co.welrirel.android.passnow.protocol;

/**
 * ContentInfo.<br>
*/
public interface ContentInfo {

    /**
     * getTargetId.<br>
     *
     * @return リクエスト対象のID
     *
     */
    public long getTargetId();

    /**
     * getTargetItem.<br>
     *
     * @return リクエスト対象のアイテム名
     *
     */
    public String getTargetItem();

}
