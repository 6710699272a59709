/*
 * Drives the app through Android system broadcasts and pending intents under Robolectric and
 * checks what each one leads to. The checks cover the connect action of the service it starts, the
 * state of PassnowConnectionService and ConnectionFunctionManager, stored Wi-Fi details,
 * notifications and started activities. pair() puts the app in the paired state first, and
 * broadcast() delivers an intent and then runs the main looper. read() pulls one protocol message
 * out of a shadow socket's output. Service intents taken from getNextStartedService are fed into a
 * ServiceController by hand, so each service step runs only when the test asks for it.
 */
package jp.co.welrirel.android.passnow.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowBroadcastReceiver;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.MessageReader;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;

/** System broadcasts as PassnowApplication registers them and the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    /**
     * The peer's Bluetooth address. pair() stores it and the shadow server connects a remote
     * device with it, so incoming links come from the stored pair.
     */
    public static final String PEER = "00:11:22:33:44:55";

    /** The paired state as pairing stores it: a PairDevices row, then setPairInfo (already_paired). */
    public static PassnowApplication pair() {
        PassnowApplication app = (PassnowApplication) RuntimeEnvironment.getApplication();
        DeviceInfo peer = new DeviceInfo();
        peer.btMacAddress = PEER;
        peer.deviceName = "Peer";
        peer.appVersion = "020546";
        PairDeviceDao dao = new PairDeviceDao(app);
        dao.savePairDeviceInfo(peer);
        app.setPairInfo(dao.getPairDeviceInfo());
        return app;
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers run on the main looper, so idling it after sending lets their work finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent btState(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    static Intent earpiece(int state) {
        // The earpiece broadcast the app listens for. These tests send 1 for on the earpiece and 0
        // for off.
        return new Intent("jp.co.welrirel.android.media.action.ACTION_EARPIECE_STATE_CHANGE")
                .putExtra("jp.co.welrirel.android.media.extra.EXTRA_EARPIECE_STATE", state);
    }

    /** Reads one message the app wrote, with a deadline. */
    static Object read(InputStream in, MessageReader reader) throws Exception {
        byte[] b = new byte[8192];
        // Polls for up to 3000 ms and sleeps 10 ms whenever nothing is available. The buffer is
        // reused, and only the count returned by read is passed on. If no whole message arrives in
        // time, whatever nextMessage gives is returned.
        long end = System.currentTimeMillis() + 3000;
        while (!reader.hasMessages() && System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                reader.analyzeReceiveData(b, in.read(b));
            } else {
                Thread.sleep(10);
            }
        }
        return reader.nextMessage();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void bluetoothOnListensForPairAndOffTearsDown() throws Exception {
        PassnowApplication app = pair();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        broadcast(btState(BluetoothAdapter.STATE_ON));
        // The STATE_ON broadcast leads to a service start carrying connectAction 1, which is run
        // through the controller below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(1, start.getIntExtra("connectAction", 0));

        ServiceController<PassnowConnectionService> sc =
                Robolectric.buildService(PassnowConnectionService.class, start).create().startCommand(0, 1);
        PassnowConnectionService service = sc.get();
        // Acting on 1, the service enters BT_LISN and its Bluetooth connection runs two server
        // threads, read here by reflection.
        assertEquals(ConnectionState.BT_LISN, service.status);
        Thread main = ReflectionHelpers.getField(service.btConnection, "serverThread");
        Thread sub = ReflectionHelpers.getField(service.btConnection, "serverThreadSub");
        assertTrue(main.isAlive() && sub.isAlive());

        // The paired device connects and is greeted as the pair (setting state 1).
        BluetoothServerSocket server = ReflectionHelpers.getField(main, "serverSocket");
        // deviceConnected hands the listening socket a connection from PEER and returns the
        // app-side socket. The app's first write on that socket is read back from its output sink.
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER));
        CommStartMessage hello = (CommStartMessage) read(shadowOf(socket).getOutputStreamSink(), new MessageReader(app));
        assertEquals(1, hello.settingState);
        // The thread serving the first link is taken while it holds function 0, so it can be
        // joined at the end.
        Thread link = ConnectionFunctionManager.getInstance().getThreadFromFunction(0);
        // A second link while the first holds function 0 runs under a temporary function (100),
        // and function 0 keeps its connect status.
        BluetoothSocket second = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER));
        // Reading the second link's greeting first means the link has been set up before function
        // 0's status and function 100 are checked.
        read(shadowOf(second).getOutputStreamSink(), new MessageReader(app));
        assertEquals(2, ConnectionFunctionManager.getInstance().getConnectStatus(0));
        Thread link2 = ConnectionFunctionManager.getInstance().getThreadFromFunction(100);
        // Closing the feeder ends the second link's input, so its thread must finish within 3 s.
        shadowOf(second).getInputStreamFeeder().close();
        link2.join(3000);
        assertFalse(link2.isAlive());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        broadcast(btState(BluetoothAdapter.STATE_OFF));
        Intent stop = shadowOf(app).getNextStartedService();
        // STATE_OFF starts the service with connectAction 9, and running that start makes the
        // service stop itself.
        assertEquals(9, stop.getIntExtra("connectAction", 0));
        sc.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After destroy, btConnection is null, no function remains registered and the sub thread's
        // server socket shadow is marked closed.
        sc.destroy();
        assertNull(service.btConnection);
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        BluetoothServerSocket subServer = ReflectionHelpers.getField(sub, "serverSocket");
        assertTrue((Boolean) ReflectionHelpers.getField(shadowOf(subServer), "closed"));

        // A real closed socket fails the blocked read and accept; the shadows need the peer side
        // to hang up and the accept to be woken.
        shadowOf(socket).getInputStreamFeeder().close();
        main.interrupt();
        sub.interrupt();
        // link, main and sub must each end within 3 s; the thread's name is the failure message.
        for (Thread t : new Thread[] {link, main, sub}) {
            t.join(3000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void thisDeviceAddressAndEarpieceState() {
        PassnowApplication app = pair();
        WifiP2pDevice me = new WifiP2pDevice();
        me.deviceAddress = "02:aa:bb:cc:dd:ee";
        me.deviceName = "Me";
        // The P2P this-device broadcast stores the device's address and name on the application,
        // where getWifiMacAddress and getWifiDeviceName read them back.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
        assertEquals("02:aa:bb:cc:dd:ee", app.getWifiMacAddress());
        assertEquals("Me", app.getWifiDeviceName());

        // On the earpiece the summary of received notifications goes to the silent channel.
        PassnowConnectionService service = Robolectric.buildService(PassnowConnectionService.class).create().get();
        NotifyItemData item = new NotifyItemData();
        item.setAppName("Mail");
        // One stored item gives updateNotifications a summary to post under id 400.
        new NotifyItemDao(app).insertNotifyItem(item);
        broadcast(earpiece(1));
        // updateNotifications is called after each earpiece change, so the channel reflects the
        // state at the time of posting.
        service.notifier.updateNotifications();
        assertEquals("passnow_notification_nosound", shadowOf(notifications()).getNotification(400).getChannelId());
        broadcast(earpiece(0));
        service.notifier.updateNotifications();
        assertEquals("passnow_notification", shadowOf(notifications()).getNotification(400).getChannelId());
    }

    @Test
    public void residentAlarmAndSummaryPendingIntentsReachTheirTargets() throws Exception {
        PassnowApplication app = pair();
        TemporaryResidentManager.getInstance().startResident(app);
        assertTrue(TemporaryResidentManager.getInstance().isResidentKeep(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // startResident marks the app resident and schedules an alarm. Sending that alarm's
        // PendingIntent and idling the looper clears the mark and starts the service with
        // connectAction 9.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TemporaryResidentManager.getInstance().isResidentKeep(app));
        assertEquals(9, shadowOf(app).getNextStartedService().getIntExtra("connectAction", 0));
        // Robolectric also hands an explicit broadcast to the registered instance of that class.
        shadowOf(app).clearStartedServices();

        // Dismissing the summary of received notifications clears the list (connectAction 1002).
        ServiceController<PassnowConnectionService> sc =
                Robolectric.buildService(PassnowConnectionService.class).create();
        NotifyItemData item = new NotifyItemData();
        item.setAppName("Mail");
        new NotifyItemDao(app).insertNotifyItem(item);
        sc.get().notifier.updateNotifications();
        // Sending the summary's deleteIntent starts the service. That start is then run through
        // the controller, which removes the summary and the stored items.
        shadowOf(notifications()).getNotification(400).deleteIntent.send();
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertNull(shadowOf(notifications()).getNotification(400));
        assertEquals(0, new NotifyItemDao(app).countNotifyItems());
    }

    @Test
    public void serviceLocksEndWithItAndWifiSessionStartTurnsWifiOn() {
        PassnowApplication app = pair();
        // The progress dialog's lock request (2001) on a service with no Wi-Fi connector.
        ServiceController<PassnowConnectionService> sc = Robolectric.buildService(PassnowConnectionService.class,
                new Intent().putExtra("connectAction", 2001)).create().startCommand(0, 1);
        // The lock is taken from the service before destroy, so it can still be checked once the
        // service is gone.
        WifiManager.WifiLock lock = sc.get().wifiLock;
        assertTrue(lock.isHeld());
        // destroy releases the Wi-Fi lock that connectAction 2001 acquired.
        sc.destroy();
        assertFalse(lock.isHeld());

        // The receive side's Wi-Fi session start (1003) with Wi-Fi off turns it on and waits.
        app.setWifiEnabled(false);
        sc = Robolectric.buildService(PassnowConnectionService.class,
                new Intent().putExtra("connectAction", 1003)).create().startCommand(0, 1);
        // Wi-Fi is on again after startCommand with 1003 alone, with no other step between.
        assertTrue(app.isWifiEnabled());
        sc.destroy();
    }

    @Test
    public void packageReplacedShowsListenerSettingsNoticeOnce() {
        PassnowApplication app = (PassnowApplication) RuntimeEnvironment.getApplication();
        // The enabled accessibility setting names the app's accessibility service before the
        // receiver runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "jp.co.welrirel.android.passnow/jp.co.welrirel.android.passnow.notify.PassnowAccessibilityService");
        // Robolectric keeps only the actions of a manifest filter, so an intent with data reaches
        // the manifest receiver only when handed to it.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        new PassnowBroadcastReceiver().onReceive(app, replaced);
        // The notice goes out under id 0 on the passnow_notification channel, which must exist.
        // Its content intent opens the notification listener settings.
        Notification notice = shadowOf(notifications()).getNotification(0);
        assertEquals("passnow_notification", notice.getChannelId());
        assertTrue(notifications().getNotificationChannel(notice.getChannelId()) != null);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(notice.contentIntent).getSavedIntent().getAction());

        notifications().cancelAll();
        // After the notice is cleared, a second replacement posts nothing, so the notice appears
        // once.
        new PassnowBroadcastReceiver().onReceive(app, replaced);
        assertNull(shadowOf(notifications()).getNotification(0));
    }

    @Test
    public void userPresentStartsKeptViewUnlessOnEarpiece() {
        PassnowApplication app = pair();
        PassnowConnectionService service = Robolectric.buildService(PassnowConnectionService.class).create().get();
        // With the keyguard locked, the received bookmark opens nothing and is kept instead.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // A bookmark received while locked is kept in slot 0.
        service.onBookmarkRecvCompleted(null, "http://example.com/a", 0, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the earpiece state on, unlocking starts nothing and slot 0 is emptied, so bookmark
        // a is never shown.
        broadcast(earpiece(1));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(app.getPendingIntent(0));

        broadcast(earpiece(0));
        service.onBookmarkRecvCompleted(null, "http://example.com/b", 0, 0);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Only the view for bookmark b starts, from the slot filled while locked and earpiece off.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/b", view.getDataString());
    }
}
