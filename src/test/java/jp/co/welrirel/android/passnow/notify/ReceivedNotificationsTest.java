/*
 * Exercises the receiving side of notification forwarding against a live connection service. Setup
 * pairs the app at Android 9, starts the service listening and keeps the instance that
 * runStartedServices returns. Each test then plays the peer through deliver, which dials that
 * service, walks one request and response, and waits for ConnectionFunctionManager to empty. Only
 * then does the test check the stored items, the summary notification, the vibration and the
 * broadcasts. Between deliveries, runStartedServices runs the intents the app queued, so the next
 * dial meets a service that has finished with the last one.
 */
package jp.co.welrirel.android.passnow.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.PairedPeer;
import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.PassnowConnectionService;
import jp.co.welrirel.android.passnow.conn.broadcast.BaseVibrator;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;

/** Notifications the paired device forwards to this one: Notify_Lists and the summary (id 400). */
@RunWith(RobolectricTestRunner.class)
public class ReceivedNotificationsTest {
    private PassnowApplication app;
    /**
     * The listening connection service that deliver dials and that the trimming check calls into
     * directly.
     */
    private PassnowConnectionService service;

    @Before
    public void listenForThePair() {
        app = (PassnowApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Set before the service starts so its version checks see Android 9; the field is static
        // and outlives the test, hence the reset in the tear-down.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        PairedPeer.pairApp(app);
        new PassnowServiceController(app).startConnectService(false);
        service = PairedPeer.runStartedServices();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    static NotifyRequestMessage request(String pkg, String appName, String title, String text, long time) {
        NotifyRequestMessage m = new NotifyRequestMessage();
        m.packageName = pkg;
        m.appName = appName;
        m.title = title;
        m.text = text;
        // Every field is filled and subText and icon are always empty, so requests differ only in
        // package, app name, title, text and time.
        m.subText = "";
        // The ticker is built as title plus ": " plus text; for example, Bob and Hi give "Bob:
        // Hi", which the summary later shows as "Chat:Bob: Hi".
        m.tickerText = title + ": " + text;
        m.notifyTime = time;
        m.icon = new byte[0];
        return m;
    }

    /**
     * The peer dials the listening app, sends the request and gets the answer; returns once the
     * app has ended the function (or after the bounded wait), with the link still open.
     */
    private PairedPeer deliver(NotifyRequestMessage request) throws Exception {
        PairedPeer peer = PairedPeer.dialListeningService(service);
        // The request is sent only after the app's CONN_COMM_START has arrived; sending earlier
        // would skip the app's opening step.
        peer.expect(MessageType.CONN_COMM_START);
        peer.send(request);
        peer.expect(MessageType.CONN_RESPONSE_NOTIFY);
        // The wait is bounded, so a stuck function returns here anyway and the caller's own
        // assertions report it.
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (ConnectionFunctionManager.getInstance().getFunctionMapSize() != 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return peer;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean broadcast(String action) {
        // Runs the tasks queued on the main looper first, so broadcasts they send are recorded
        // before the scan.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void receiveNotification() throws Exception {
        deliver(request("com.example.mail", "Mail", "Alice", "Hello", 1000L)).close();
        // Runs what the first delivery left queued before the second peer dials.
        PairedPeer.runStartedServices();
        deliver(request("com.example.chat", "Chat", "Bob", "Hi", 2000L)).close();
        assertEquals(2, new NotifyItemDao(app).countNotifyItems());

        Notification summary = shadowOf(notifications()).getNotification(400);
        assertEquals("passnow_notification", summary.getChannelId());
        assertEquals(app.getString(R.string.notificationTitle), summary.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notificationCountText, 2),
                summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The lines run newest first: the Chat item at time 2000 comes before the Mail item at
        // 1000.
        assertEquals("Chat:Bob: Hi", lines[0].toString());
        assertEquals("Mail:Alice: Hello", lines[1].toString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(BaseVibrator.SHORT_PATTERN, shadowOf(vibrator).getPattern());
        assertFalse(broadcast("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR"));

        // Dismissing the summary (connectAction 1002) clears the list and the notification.
        summary.deleteIntent.send();
        // The dismiss intent only queues a started-service intent; running it is what clears the
        // table and cancels id 400.
        PairedPeer.runStartedServices();
        assertNull(shadowOf(notifications()).getNotification(400));
        assertEquals(0, new NotifyItemDao(app).countNotifyItems());
    }

    @Test
    public void listKeepsTheLatestHundredAndARepeatedLineOnce() throws Exception {
        PairedPeer first = deliver(request("jp.naver.line.android", "LINE", "Alice", "Hi", 1000L));
        first.close();
        PairedPeer.runStartedServices();
        // The same LINE message again within 300: not stored twice, and its exchange ends as done.
        PairedPeer repeat = deliver(request("jp.naver.line.android", "LINE", "Alice", "Hi", 1200L));
        // deliver has already waited, so a zero here shows the repeat's function really ended and
        // was not cut off by the deadline.
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        repeat.close();
        assertEquals(1, new NotifyItemDao(app).countNotifyItems());
        assertFalse(broadcast("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR"));

        NotifyItemDao dao = new NotifyItemDao(app);
        // These 99 rows, with times 1 to 99, plus the stored LINE item bring the table to exactly
        // 100 rows.
        for (int i = 1; i < 100; i++) {
            dao.insertNotifyItem(new NotifyItemData(request("com.example.app", "App", "n" + i, "x", i)));
        }
        // Calls the receive callback directly, with no link, to store a 101st item; the count must
        // stay at 100.
        service.onNotifyRecvCompleted(null, new NotifyItemData(request("com.example.mail", "Mail", "last", "x", 5000L)));
        assertEquals(100, dao.countNotifyItems());
        Cursor oldest = dao.queryOldestNotifyItem();
        oldest.moveToFirst();
        // n1 has time 1, below the LINE item's 1000, yet it is still there, so the trimming does
        // not drop the row with the smallest notify time.
        assertEquals("n1", oldest.getString(oldest.getColumnIndexOrThrow("title")));
        oldest.close();
    }
}
