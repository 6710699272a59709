/*
 * Provides a PassnowNotifier whose overridden notification methods all do nothing, so callers can
 * hold a notifier without checking for null. One shared instance is created lazily under the class
 * lock.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;

public class NullNotifier extends PassnowNotifier {
    private static NullNotifier instance = null;

    /**
     * コンストラクタ。
     */
    public NullNotifier() {
        super(null);
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized NullNotifier getInstance() {

        if (instance == null) {
            instance = new NullNotifier();
        }

        return instance;
    }

    @Override
    public void updateNotifications() {
    }

    @Override
    public void sendConnectionState(int function) {
    }

    @Override
    public void sendAction(int uiStatus, int function) {
    }

    @Override
    public void sendWarning(ConnectionInfo connInfo, int function) {
    }

    @Override
    public void clearNotifications() {
    }

    @Override
    public void sendAlert(int function) {
    }

    @Override
    public void sendNotice(ConnectionInfo connInfo, int function) {
    }

    @Override
    public void cancelNotification() {
    }

    @Override
    public void sendReset() {
    }

}
