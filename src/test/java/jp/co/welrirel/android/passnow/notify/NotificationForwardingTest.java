package jp.co.welrirel.android.passnow.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.PairedPeer;
import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.AbstractConnectionThread;
import jp.co.welrirel.android.passnow.conn.PassnowConnectionService;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyResponseMessage;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;

/** Notifications posted on this device, forwarded to the paired device (connectAction 5). */
@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {
    private PassnowApplication app;

    @Before
    public void startAsAndroid9() {
        app = (PassnowApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "jp.co.welrirel.android.passnow/jp.co.welrirel.android.passnow.notify.NotificationListenerService");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The notification listener as the system binds it once access is granted. */
    static NotificationListenerService listener() {
        return Robolectric.buildService(NotificationListenerService.class).create().get();
    }

    /** The system posts a notification of the app pkg; the listener's handler runs it. */
    static void post(NotificationListenerService listener, String pkg, long when, String title, String text, int flags) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setContentTitle(title)
                .setContentText(text).setTicker(title + ": " + text).setWhen(when).build();
        n.flags |= flags;
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                Process.myUserHandle(), null, when));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items the app asked the connection service to send (connectAction 5), all intents taken. */
    static List<NotifyItemData> sentItems() {
        List<NotifyItemData> items = new ArrayList<NotifyItemData>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getIntExtra("connectAction", 0) == 5) {
                items.add((NotifyItemData) intent.getParcelableExtra("passnow_notify_itemdata"));
            }
        }
        return items;
    }

    /** The package names of Notify_Filter, oldest first. */
    static List<String> filterPackages() {
        List<String> packages = new ArrayList<String>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                jp.co.welrirel.android.passnow.provider.PassnowProvider.notifyFilterUri, null, null, null, "_id");
        while (c.moveToNext()) {
            packages.add(c.getString(c.getColumnIndexOrThrow("package_name")));
        }
        c.close();
        return packages;
    }

    /** The app's connection threads still running. */
    static int linkThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread instanceof AbstractConnectionThread && thread.isAlive() ? 1 : 0;
        }
        return count;
    }

    /** The peer, dialled by the app as its pair, reads the request the app sends (its icon fills the link's buffer). */
    static NotifyRequestMessage answerDial(PairedPeer peer) throws Exception {
        peer.send(new CommStartMessage(1, 0));
        return peer.expectBlock(MessageType.CONN_REQUEST_NOTIFY);
    }

    @Test
    public void forwardNotification() throws Exception {
        PairedPeer.pairApp(app);
        install("com.example.mail", "Mail");
        NotificationListenerService listener = listener();
        post(listener, "com.example.mail", 1000L, "Alice", "Hello", 0);
        PassnowConnectionService service = PairedPeer.runStartedServices();
        PairedPeer first = PairedPeer.acceptOutgoingConnection();
        NotifyRequestMessage request = answerDial(first);
        assertEquals("Mail", request.appName);
        assertEquals("com.example.mail", request.packageName);
        assertEquals("Alice", request.title);
        assertEquals("Hello", request.text);
        assertEquals("Alice: Hello", request.tickerText);
        assertEquals(1000L, request.notifyTime);
        // The app's icon, an adaptive one here, is drawn into the item.
        assertTrue(BitmapFactory.decodeByteArray(request.icon, 0, request.icon.length).getWidth() > 1);

        // A post while that one is out waits in the queue for the peer's answer.
        post(listener, "com.example.mail", 2000L, "Bob", "Hi", 0);
        PairedPeer.runStartedServices();
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(service, "intentQueue")).size());
        ShadowBluetoothDevice.reset(); // the app's next dial gets a socket of its own
        first.send(new NotifyResponseMessage());
        PairedPeer second = PairedPeer.acceptOutgoingConnection();
        assertEquals("Bob", answerDial(second).title);
        // The peer's app drops the link it answered on; the app has ended it already.
        first.close();
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (linkThreads() > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        // Nothing is left in the queue: the answer ends the function and the app drops the link.
        second.send(new NotifyResponseMessage());
        deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (ConnectionFunctionManager.getInstance().getFunctionMapSize() != 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        try {
            second.send(new NotifyResponseMessage());
            fail("the app kept the link open");
        } catch (IOException closed) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR", broadcast.getAction());
        }
        // One Notify_Filter row for the app, updated by the second post.
        assertEquals(1, new NotifyItemDao(app).countFilterItems());
        Cursor row = new NotifyItemDao(app).queryFilterByPackage("com.example.mail");
        row.moveToFirst();
        assertEquals(2000L, row.getLong(row.getColumnIndexOrThrow("modify_time")));
        assertEquals("Mail", row.getString(row.getColumnIndexOrThrow("app_name")));
        row.close();
        second.close();
    }

    @Test
    public void postsThatStayOnThisDevice() {
        NotificationListenerService listener = listener();
        // Not paired: nothing is stored or sent.
        post(listener, "com.example.mail", 1000L, "Alice", "Hello", 0);
        assertEquals(0, new NotifyItemDao(app).countFilterItems());

        // Paired with a device the host does not support: the app is listed for the filter only.
        DeviceInfo unsupported = new DeviceInfo(PairedPeer.ADDRESS, PairedPeer.info(2, PairedPeer.sameVersion()));
        unsupported.deviceName = "SHF31";
        app.setPairInfo(unsupported);
        post(listener, "com.example.mail", 1000L, "Alice", "Hello", 0);
        assertEquals(1, new NotifyItemDao(app).countFilterItems());
        assertTrue(sentItems().isEmpty());

        PairedPeer.pairApp(app);
        // Ongoing and foreground-service notifications, and the app's own, are not forwarded.
        post(listener, "com.example.music", 3000L, "Song", "Playing", Notification.FLAG_ONGOING_EVENT);
        post(listener, "com.example.music", 3001L, "Song", "Playing", Notification.FLAG_FOREGROUND_SERVICE);
        post(listener, app.getPackageName(), 3002L, "PassNow", "Connected", 0);
        // A repeat of one of the last seven (same time, app and ticker) is sent once.
        post(listener, "com.example.chat", 4000L, "Bob", "Hi", 0);
        post(listener, "com.example.chat", 4000L, "Bob", "Hi", 0);
        // The dialer's burst of the same call within 2 s is sent once (Android 8 and later).
        install("com.android.dialer", "Phone");
        post(listener, "com.android.dialer", 5000L, "Carol", "Incoming call", 0);
        post(listener, "com.android.dialer", 5001L, "Carol", "Incoming call", 0);
        List<NotifyItemData> sent = sentItems();
        assertEquals(2, sent.size());
        assertEquals("Bob", sent.get(0).getTitle());
        assertEquals("com.android.dialer", sent.get(1).getPackageName());
        // The dialer's ticker text is its title.
        assertEquals("Carol", sent.get(1).getTickerText());
    }

    @Test
    public void filterListKeepsTheLatestHundredApps() {
        PairedPeer.pairApp(app);
        NotifyItemDao dao = new NotifyItemDao(app);
        for (int i = 0; i < 100; i++) {
            dao.insertFilterItem(new NotifyItemData("com.example.app" + i, "App" + i, 1L + i, null, "t", "x", null));
        }
        post(listener(), "com.example.mail", 1000L, "Alice", "Hello", 0);
        List<String> packages = filterPackages();
        assertEquals(100, packages.size());
        assertEquals("com.example.app1", packages.get(0));
        assertEquals("com.example.mail", packages.get(99));
        assertEquals(1, sentItems().size());
    }
}
