package jp.co.welrirel.android.passnow.protocol;

/**
 * TransferStatus.<br>
 *
 * 通信状態を表す。<br>
 * <br>
 */
public interface TransferStatus {

    /**
     * isStarted.<br>
     *
     * @return isStarted 交信開始したら真
     *
     */
    public boolean isStarted();

    /**
     * isComplete.<br>
     *
     * @return isComplete 交信完了したら真
     *
     */
    public boolean isComplete();

    /**
     * getElapsed.<br>
     *
     * @return 通信進捗
     */
    public long getElapsed();

}
