/*
 * Drives pairing end to end under Robolectric, with PairedPeer playing the other phone. The
 * pairing screen starts the connection service listening; then either the peer dials the app or
 * the app dials the peer. The tests check the messages exchanged, the app's broadcasts, the stored
 * pair row, toasts, dialogs and the screen shown. Further cases cover a newer peer version,
 * airplane mode with Wi-Fi off, an unknown device while already paired, a silent peer, a dial that
 * never connects, and a cancel from the connecting dialog. Each test calls runStartedServices
 * after anything that starts the service, and closes every peer it opens.
 */
package jp.co.welrirel.android.passnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.TimerTask;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.PassnowConnectionService;
import jp.co.welrirel.android.passnow.dialog.PairingFragment;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CommNgMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommOkMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommSendInfoMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;
import jp.co.welrirel.android.passnow.resources.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private PassnowApplication app;

    /**
     * SDK_INT is set to 28 by reflection, so code that branches on the platform version takes the
     * Android 9 path; the adapter is enabled so that the service can listen.
     */
    @Before
    public void startAsAndroid9() {
        app = (PassnowApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    /**
     * SDK_INT is a static field shared by every test in the JVM, so it is set back to 35 after
     * each test rather than left at 28.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Runs the main looper and checks that the app has sent the broadcast. */
    private void assertBroadcast(String action) {
        // Idling first lets broadcasts posted to the main looper go out. The list holds every
        // broadcast sent so far in the test, so a match from an earlier step also passes.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return;
            }
        }
        fail("no broadcast " + action);
    }

    /** The app has dropped its end of the link: what the peer sends no longer reaches it. */
    private void assertAppClosedLink(PairedPeer peer) {
        // The check relies on the write failing with IOException once the app has closed its end;
        // a write that goes through fails the test.
        try {
            peer.send(PairedPeer.info(2, PairedPeer.sameVersion()));
            fail("the app kept the link open");
        } catch (IOException closed) {
        }
    }

    /**
     * Reads which fragment fills R.id.fragment_layout, the container the tests use to tell which
     * screen is shown.
     */
    private Fragment shownFragment(ActivityController<PassNowActivity> activity) {
        return activity.get().getFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    /**
     * setup() runs the activity through create, start and resume; with no pair stored, it must
     * open on PairingFragment.
     */
    private ActivityController<PassNowActivity> showPairingScreen() {
        ActivityController<PassNowActivity> activity = Robolectric.buildActivity(PassNowActivity.class).setup();
        assertTrue(shownFragment(activity) instanceof PairingFragment);
        return activity;
    }

    /**
     * Reads the message argument the alert fragment was created with, found by its tag, rather
     * than the text the dialog displays.
     */
    private String alertMessage(ActivityController<PassNowActivity> activity) {
        DialogFragment alert = (DialogFragment) activity.get().getFragmentManager()
                .findFragmentByTag("CommonAlertDialogFragment");
        return alert.getArguments().getString("BUNDLE_KEY_DIALOG_MESSAGE");
    }

    @Test
    public void pairAsListeningDevice() throws Exception {
        ActivityController<PassNowActivity> activity = showPairingScreen();
        // peek leaves the intent queued, so runStartedServices still delivers it; connectAction 1
        // with fromSetting true is the pairing screen's listen request.
        Intent listen = shadowOf(app).peekNextStartedService();
        assertEquals(1, listen.getIntExtra("connectAction", 0));
        assertTrue(listen.getBooleanExtra("fromSetting", false));
        PassnowConnectionService service = PairedPeer.runStartedServices();
        Object servers = ReflectionHelpers.getField(service, "btConnection");
        assertNotNull(ReflectionHelpers.getField(servers, "serverThread"));
        assertNotNull(ReflectionHelpers.getField(servers, "serverThreadSub"));

        // The peer dials the first server thread and then plays the dialled side; the app's OK
        // must carry its own device name.
        PairedPeer peer = PairedPeer.dialListeningService(service);
        CommOkMessage ok = (CommOkMessage) peer.answerPairingAsListener();
        assertEquals(app.getDeviceName(), ok.deviceName);
        // This is the only open link, so closing it also waits for the app's connection threads to
        // end; the broadcast, pair row and toast below are therefore checked after the exchange
        // has finished.
        peer.close();
        assertBroadcast("jp.co.welrirel.android.passnow.ACTION_PAIRSETTING_COMPLETE");

        assertTrue(app.isAlreadyPaired());
        DeviceInfo saved = new PairDeviceDao(app).getPairDeviceInfo();
        assertNotNull(saved);
        assertEquals(PairedPeer.ADDRESS, saved.btMacAddress);
        assertEquals(PairedPeer.NAME, saved.deviceName);
        assertEquals(app.getString(ResourceIds.PAIRING_COMPLETE), ShadowToast.getTextOfLatestToast());
        // The user guide is shown after pairing, and its button leads on to the top screen.
        assertEquals("UserGuideFragment", shownFragment(activity).getClass().getSimpleName());
        activity.get().findViewById(R.id.userGuideButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TopFragment", shownFragment(activity).getClass().getSimpleName());

        // Listening again, now for its pair: the peer's next link is taken as the paired device's.
        PairedPeer.runStartedServices();
        PairedPeer again = PairedPeer.dialListeningService(service);
        CommStartMessage start = again.expect(MessageType.CONN_COMM_START);
        // The start message a paired listener sends carries settingState 1 and settingFlag 0.
        assertEquals(1, start.settingState);
        assertEquals(0, start.settingFlag);
        again.close();
    }

    /** Pairing started on this device: the devices bond and the app dials the peer. */
    private PassnowConnectionService dialPeerForPairing() {
        BluetoothDevice peerDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PairedPeer.ADDRESS);
        shadowOf(peerDevice).setCreatedBond(true);
        Intent pair = new Intent().setClassName(app, PassnowConnectionService.class.getName())
                .putExtra("connectAction", 2).putExtra("execFunction", 2)
                .putExtra("PartnerMacAddress", PairedPeer.ADDRESS).putExtra("IsOwner", false);
        app.startService(pair);
        PassnowConnectionService service = PairedPeer.runStartedServices();

        // The system shows its pairing request and bonds the devices.
        shadowOf(peerDevice).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peerDevice));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, peerDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void pairAsConnectingDevice() throws Exception {
        PassnowConnectionService service = dialPeerForPairing();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        // Dialled by the app, the peer speaks first; the device info the app sends must name
        // function 2.
        CommSendInfoMessage sent = peer.answerPairingAsConnector();
        assertEquals(2, sent.function);
        peer.close();
        assertBroadcast("jp.co.welrirel.android.passnow.ACTION_PAIRSETTING_COMPLETE");

        assertTrue(app.isAlreadyPaired());
        assertEquals(PairedPeer.ADDRESS, new PairDeviceDao(app).getPairDeviceInfo().btMacAddress);
        assertEquals(app.getString(ResourceIds.PAIRING_COMPLETE), ShadowToast.getTextOfLatestToast());
        // After pairing as the dialler, the app queues a listen intent with fromSetting false;
        // delivering it must leave the service with a server thread.
        Intent listen = shadowOf(app).peekNextStartedService();
        assertEquals(1, listen.getIntExtra("connectAction", 0));
        assertFalse(listen.getBooleanExtra("fromSetting", true));
        PairedPeer.runStartedServices();
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "btConnection"), "serverThread"));
    }

    @Test
    public void connectingPairingGivesUpWhenThePeerNeverAnswers() throws Exception {
        // The peer is out of reach: the dial blocks until its 60 s timeout gives up and closes it.
        ShadowBluetoothSocket dial = Shadow.extract(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(PairedPeer.ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        dial.blockConnect();
        Object bt = ReflectionHelpers.getField(dialPeerForPairing(), "btConnection");
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        // The retry timer's task is only checked once the app reports it is connecting.
        while (!app.isBluetoothConnecting() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // The timer's task runs on a thread of its own instead of waiting 60 s; it must end within
        // WAIT even though the dial is still blocked.
        Thread timeout = new Thread(ReflectionHelpers.<Runnable>getField(
                ReflectionHelpers.getField(bt, "retryTimer"), "timerTask"));
        timeout.start();
        timeout.join(PairedPeer.WAIT);
        assertFalse("the timeout waits on the blocked dial", timeout.isAlive());
        assertBroadcast("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");
        assertFalse(app.isAlreadyPaired());
        // The reset drops the shared blocked socket, so later dials get a new one.
        ShadowBluetoothDevice.reset();
    }

    @Test
    public void newerPeerVersionGetsNgAndTheVersionMessage() throws Exception {
        ActivityController<PassNowActivity> activity = showPairingScreen();
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        peer.expect(MessageType.CONN_COMM_START);
        // The version string 990000 is sent as the peer's version; the app must answer
        // CONN_COMM_NG, broadcast the invalid-version action and show the update message.
        peer.send(PairedPeer.info(2, "990000"));
        peer.expect(MessageType.CONN_COMM_NG);
        assertBroadcast("jp.co.welrirel.android.passnow.ACTION_INVALID_VERSION");

        assertEquals(app.getString(R.string.Passnow_DialogMessage_VerUPfromGooglePlay), alertMessage(activity));
        assertFalse(app.isAlreadyPaired());
        peer.close();
    }

    /**
     * Airplane mode is on and Wi-Fi is off; after the peer's info, the app must answer
     * CONN_CONFLICT_RES instead of OK and store no pair.
     */
    @Test
    public void airplaneModeWithWifiOffGetsConflict() throws Exception {
        // A phone reads this Global setting through Settings.System; Robolectric keeps System apart.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        new PassnowServiceController(app).startConnectService(true);
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        peer.expect(MessageType.CONN_COMM_START);
        peer.send(PairedPeer.info(2, PairedPeer.sameVersion()));
        peer.expect(MessageType.CONN_CONFLICT_RES);
        assertFalse(app.isAlreadyPaired());
        peer.close();
    }

    @Test
    public void unknownDeviceGetsNgWhenPaired() throws Exception {
        // The app is already paired with ADDRESS, and a device with another address dials; it gets
        // NG with settingState 2, and the stored pair address stays as it was.
        PairedPeer.pairApp(app);
        new PassnowServiceController(app).startConnectService(false);
        PairedPeer stranger = PairedPeer.dialListeningService(PairedPeer.runStartedServices(), "00:11:22:33:CC:DD");

        CommNgMessage ng = stranger.expect(MessageType.CONN_COMM_NG);
        assertEquals(2, ng.settingState);
        assertEquals(PairedPeer.ADDRESS, app.getPairAddress());
        stranger.close();
    }

    @Test
    public void silentPeerEndsThroughReadTimeout() throws Exception {
        ActivityController<PassNowActivity> activity = showPairingScreen();
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        peer.expect(MessageType.CONN_COMM_START);

        // The app waits for the peer's device info under its 30 s read timer; the peer says nothing.
        Object readTimer = ReflectionHelpers.getField(
                ConnectionFunctionManager.getInstance().getThreadFromFunction(0), "sendReceiveTimer");
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (ReflectionHelpers.getField(readTimer, "task") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        ((TimerTask) ReflectionHelpers.getField(readTimer, "task")).run();
        assertBroadcast("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");

        // On the timeout the function table must empty, the app's end of the link must close, and
        // the pairing-failed alert must show.
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        assertAppClosedLink(peer);
        assertEquals(app.getString(R.string.Passnow_DialogMessage_PairingFailed), alertMessage(activity));
        peer.close();
    }

    @Test
    public void cancelFromPairingScreenEndsRunningExchange() throws Exception {
        ActivityController<PassNowActivity> activity = showPairingScreen();
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        peer.expect(MessageType.CONN_COMM_START);
        // Idling lets the connecting dialog be shown before its Back key is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // Back on the "connecting" dialog: the pairing screen sends cancel (8), then listens again (1).
        DialogFragment connecting = (DialogFragment) activity.get().getFragmentManager()
                .findFragmentByTag("CommonLoadingDialogFragment");
        connecting.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(8, shadowOf(app).peekNextStartedService().getIntExtra("connectAction", 0));
        // Delivers the queued intents in order: the cancel ends the running exchange and closes
        // the link, then the service listens again.
        PairedPeer.runStartedServices();

        assertAppClosedLink(peer);
        assertFalse(app.isAlreadyPaired());
        peer.close();
    }
}
