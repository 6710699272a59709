package jp.co.welrirel.android.passnow.protocol;

/**
 * ContentInfo.<br>
*/
public interface ContentInfo {

    /**
     * size.<br>
     *
     * @return size contenttypeのsizeを返す
     *
     */
    public long size();

    /**
     * name.<br>
     *
     * @return name contenttypeのnameを返す
     *
     */
    public String name();

}
