/*
 * Tests the Top screen's device-status line and tethering switch, driven by exchanges with a
 * simulated peer. It also covers the reverse case, where the peer asks this app to switch its
 * Wi-Fi hotspot. The static helpers here are shared with the other screen tests: launchTopScreen
 * builds a paired Android 9 Top screen, and topScreen then lets the peer answer the device-status
 * request that screen sends. The app's connection work runs on its own threads, so the helpers
 * poll with short sleeps until PairedPeer.WAIT ms have passed, or watch which lock a thread waits
 * on through the JVM's thread management bean.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialog;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialogText;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.idle;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherResEntry;
import jp.co.welrirel.android.passnow.util.PermissionManager;

/** The Top screen's device status and tethering switch, and tethering asked by the peer. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTetheringTest {

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    /**
     * Checks the condition before each 10 ms sleep and throws AssertionError once PairedPeer.WAIT
     * ms have passed; a condition that is already true returns without sleeping.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there within " + PairedPeer.WAIT + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the app's connection thread waits on one of its locks (resumeLock, cancelLock). */
    static void awaitWaitingOn(Thread thread, String lockName) throws InterruptedException {
        // The lock is read from the thread object by reflection, so the thread's class must have a
        // field of that name.
        Object lock = ReflectionHelpers.getField(thread, lockName);
        await(() -> {
            // getThreadInfo gives null for a thread that has ended, and getLockInfo gives null
            // when the thread waits on nothing. LockInfo carries only the lock's class name and
            // identity hash, so the lock is matched by identity hash code.
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
            LockInfo waitsOn = info != null ? info.getLockInfo() : null;
            return waitsOn != null && waitsOn.getIdentityHashCode() == System.identityHashCode(lock);
        });
    }

    /**
     * An empty function table means the app has finished its exchange.
     */
    static boolean noFunctionLeft() {
        return ConnectionFunctionManager.getInstance().getFunctionMapSize() == 0;
    }

    /** The Top screen of an app paired with the peer, before its device-status request ran. */
    static ActivityController<PassNowActivity> launchTopScreen() {
        // The SDK level, Bluetooth and storage permissions are all set before the activity is
        // built; the peer answers only later, through peerAnswersDial.
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        PairedPeer.pairApp(app());
        ActivityController<PassNowActivity> top = Robolectric.buildActivity(PassNowActivity.class).setup();
        idle();
        return top;
    }

    /** The app dialled the peer for function X; the peer greets it as its pair. */
    static PairedPeer peerAnswersDial() throws Exception {
        // Running the started services makes the app dial out; the peer accepts and greets it.
        PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        peer.send(new CommStartMessage(1, 0));
        return peer;
    }

    /** The Top screen once the peer answered its device-status request. */
    static ActivityController<PassNowActivity> topScreen(boolean peerTethering) throws Exception {
        ActivityController<PassNowActivity> top = launchTopScreen();
        PairedPeer peer = peerAnswersDial();
        peer.expect(MessageType.DEVICEINFO_REQ);
        DeviceInfoResEntry status = new DeviceInfoResEntry();
        // The two flags are set opposite to each other, so a peer that is tethering reports its
        // Wi-Fi setting off.
        status.tetherEnabled = peerTethering;
        status.wifiSettingEnabled = !peerTethering;
        peer.send(status);
        // The function must end before the socket is closed, and idling afterwards lets the screen
        // show the result.
        await(TopScreenTetheringTest::noFunctionLeft);
        peer.close();
        idle();
        return top;
    }

    static String summary(ActivityController<PassNowActivity> top) {
        return ((TextView) top.get().findViewById(R.id.top_connectdevice)).getText().toString();
    }

    @Test
    public void deviceStatusShowsThePeerAndItsTetheringOnTheTopScreen() throws Exception {
        ActivityController<PassNowActivity> top = topScreen(true);

        assertEquals(app().getString(R.string.Passnow_Summary_StateFound, PairedPeer.NAME), summary(top));
        assertTrue(app().isPairStatusReceived());
        // A received status shows the tethering area with the switch enabled and on, enables the
        // ring button and hides the retry button.
        assertEquals(View.VISIBLE, top.get().findViewById(R.id.top_tethering_area).getVisibility());
        Switch tethering = top.get().findViewById(R.id.top_switch_on_off);
        assertTrue(tethering.isEnabled());
        assertTrue(tethering.isChecked());
        assertTrue(top.get().findViewById(R.id.ring_button).isEnabled());
        assertEquals(View.GONE, top.get().findViewById(R.id.top_connect_button).getVisibility());
    }

    @Test
    public void silentPeerShowsFailedAndRetryAsksAgainOrOffersBluetooth() throws Exception {
        ActivityController<PassNowActivity> top = launchTopScreen();
        PairedPeer peer = peerAnswersDial();
        peer.expect(MessageType.DEVICEINFO_REQ);
        // The peer says nothing: the app's 30 s read timer ends the request.
        Object readTimer = ReflectionHelpers.getField(
                ConnectionFunctionManager.getInstance().getThreadFromFunction(15), "sendReceiveTimer");
        await(() -> ReflectionHelpers.getField(readTimer, "task") != null);
        ((TimerTask) ReflectionHelpers.getField(readTimer, "task")).run();
        peer.close();
        idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Failed), summary(top));
        View retry = top.get().findViewById(R.id.top_connect_button);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // With Bluetooth off, the retry button offers to turn it on first.
        ScreenTestSupport.bluetooth(false);
        retry.performClick();
        idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Bluetoothon), dialogText());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().isBluetoothEnabled());

        shadowOf(app()).clearStartedServices();
        retry.performClick();
        idle();
        // The started service that carries connectAction 15 and the pair's address is read at
        // index 1 of the started list.
        Intent again = shadowOf(app()).getAllStartedServices().get(1);
        assertEquals(15, again.getIntExtra("connectAction", 0));
        assertEquals(PairedPeer.ADDRESS, again.getStringExtra("PartnerMacAddress"));
        assertEquals(app().getString(R.string.Passnow_Summary_StateSearch, PairedPeer.NAME), summary(top));
    }

    @Test
    public void tetheringSwitchTurnsThePeersHotspotOn() throws Exception {
        ActivityController<PassNowActivity> top = topScreen(false);
        Switch tethering = top.get().findViewById(R.id.top_switch_on_off);
        assertFalse(tethering.isChecked());
        shadowOf(app()).clearStartedServices();

        tethering.performClick();
        // The switch stays disabled until the peer answers. The request asks for function 6 with
        // TetherInfo set to true.
        assertFalse(tethering.isEnabled());
        Intent request = shadowOf(app()).getAllStartedServices().get(1);
        assertEquals(6, request.getIntExtra("connectAction", 0));
        assertTrue(request.getBooleanExtra("TetherInfo", false));
        PairedPeer peer = peerAnswersDial();
        TetherReqEntry asked = peer.expect(MessageType.TETHER_REQ);
        assertTrue(asked.isTetherNewSetting());
        // After this answer the switch is enabled and on, and the tethering-on toast shows.
        peer.send(new TetherResEntry(false, true, 0));
        await(TopScreenTetheringTest::noFunctionLeft);
        peer.close();
        idle();

        assertTrue(tethering.isEnabled());
        assertTrue(tethering.isChecked());
        assertEquals(app().getString(R.string.Passnow_Toast_NFPTetheringon), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peerTetherFailurePutsTheSwitchBack() throws Exception {
        ActivityController<PassNowActivity> top = topScreen(false);
        Switch tethering = top.get().findViewById(R.id.top_switch_on_off);
        tethering.performClick();
        PairedPeer peer = peerAnswersDial();
        peer.expect(MessageType.TETHER_REQ);
        TetherResEntry failed = new TetherResEntry();
        // setFailResult marks the answer as failed.
        failed.setFailResult();
        peer.send(failed);
        await(TopScreenTetheringTest::noFunctionLeft);
        peer.close();
        idle();

        // The failure keeps the pair's known state: the switch is back off and usable again.
        assertTrue(tethering.isEnabled());
        assertFalse(tethering.isChecked());
        assertEquals(app().getString(R.string.Passnow_Toast_NFPTetheringoff), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.Passnow_Summary_StateFound, PairedPeer.NAME), summary(top));
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private static void wifiStateBroadcast() {
        // The broadcast carries the state the shadow WifiManager reports now, and idling lets the
        // app's receiver run.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, wifi().getWifiState()));
        idle();
    }

    /** The peer dials the listening app, whose Wi-Fi is on, and asks it to switch its hotspot. */
    private static PairedPeer peerAsksForTethering(boolean on) throws Exception {
        PairedPeer.pairApp(app());
        ScreenTestSupport.bluetooth(true);
        // Wi-Fi is turned on before the listening service starts, and the SDK level is set to 28
        // only once the peer has dialled in.
        wifi().setWifiEnabled(true);
        new PassnowServiceController(app()).startConnectService(false);
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        ScreenTestSupport.asAndroid9();
        peer.expect(MessageType.CONN_COMM_START);
        // TetherReqEntry(on) carries the hotspot state the peer asks for.
        peer.send(new TetherReqEntry(on));
        return peer;
    }

    /** The app's thread that runs the peer's tether request. */
    private static Thread tetherThread() throws InterruptedException {
        // The peer's tether request runs on the thread registered under function 6.
        await(() -> ConnectionFunctionManager.getInstance().getThreadFromFunction(6) != null);
        return ConnectionFunctionManager.getInstance().getThreadFromFunction(6);
    }

    @Test
    public void tetherRequestFromPeerTurnsWifiOffSwitchesHotspotAndAnswers() throws Exception {
        PairedPeer peer = peerAsksForTethering(true);
        Thread app = tetherThread();

        // Wi-Fi goes off first; the app waits for the Wi-Fi broadcast, then for the tether one.
        awaitWaitingOn(app, "resumeLock");
        assertFalse(wifi().isWifiEnabled());
        wifiStateBroadcast();
        // Each broadcast is sent only after the thread is seen waiting on the matching lock, so
        // the order of the exchange does not rest on timing.
        awaitWaitingOn(app, "cancelLock");
        app().sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        idle();

        // This framework has no hidden setWifiApEnabled: the answer carries the asked state and
        // the Wi-Fi state read back.
        TetherResEntry answer = peer.expect(MessageType.TETHER_RES);
        // The answer has result 0 and tetherEnabled true, and Wi-Fi is left off.
        assertEquals(0, answer.getResult());
        assertTrue(answer.tetherEnabled);
        assertFalse(answer.wifiSettingEnabled);
        assertFalse(wifi().isWifiEnabled());
        peer.close();
    }

    @Test
    public void tetherOffWithoutTetherBroadcastRestoresWifiAndAnswersFailure() throws Exception {
        PairedPeer peer = peerAsksForTethering(false);
        Thread app = tetherThread();
        awaitWaitingOn(app, "resumeLock");
        wifiStateBroadcast();
        // No tether broadcast comes: the 5 s wait ends (driven here by waking the thread).
        awaitWaitingOn(app, "cancelLock");
        // Interrupting the thread ends its cancelLock wait, as the timeout would. The app then
        // turns Wi-Fi back on and waits on resumeLock for the Wi-Fi broadcast.
        app.interrupt();
        awaitWaitingOn(app, "resumeLock");
        assertTrue(wifi().isWifiEnabled());
        wifiStateBroadcast();

        TetherResEntry answer = peer.expect(MessageType.TETHER_RES);
        // The failure answer carries result -1.
        assertEquals(-1, answer.getResult());
        peer.close();
    }
}
