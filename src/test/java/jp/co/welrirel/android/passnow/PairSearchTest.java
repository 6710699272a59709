/*
 * Robolectric tests of finding the paired device, in both roles. Searching from here, the Top
 * screen's ring button starts connect function 20. A PairedPeer accepts the outgoing link and
 * trades protocol messages with the app. The connection thread's timers are driven by running
 * their armed TimerTask directly instead of waiting out their delays. Being searched, the app
 * listens as the pair, the peer dials in and starts a search, and the test builds
 * PassnowCalledPairDeviceShowActivity from the intent the app started. It then checks ringer mode,
 * sound, vibration, wake lock and how the screen closes. Connection work runs off the main thread,
 * so the helpers poll within PairedPeer.WAIT while idling the looper.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.AbstractConnectionThread;
import jp.co.welrirel.android.passnow.conn.broadcast.PairActivityLauncher;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SearchStartReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SearchStartResEntry;
import jp.co.welrirel.android.passnow.resources.Sounds;
import jp.co.welrirel.android.passnow.util.PermissionManager;

/** Finding the paired device: the ring search from here, and the screen of the searched device. */
@RunWith(RobolectricTestRunner.class)
public class PairSearchTest {

    /**
     * Every test here runs as Android 9 with Bluetooth on.
     */
    @Before
    public void startAsAndroid9() {
        ScreenTestSupport.bluetooth(true);
        ScreenTestSupport.asAndroid9();
    }

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    /** Runs the main looper until the condition holds, within the peer's wait. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first sleep, so one that already holds returns at
        // once. Otherwise it polls every 10 ms, running the main looper each round so callbacks
        // posted from connection threads take effect. It fails with "timed out" once
        // PairedPeer.WAIT milliseconds have passed.
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
    }

    private static boolean broadcast(String action) {
        // Scans every broadcast sent so far in the test, so a match may come from earlier in the
        // same test.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static int ringerMode() {
        return ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    private static boolean vibrating() {
        return shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    // ---- Search from here ----

    /** The Top screen of a paired device whose pair has answered its status check. */
    private static PassNowActivity topScreen() {
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        PairedPeer.pairApp(app());
        // Setting both flags marks the pair's status check as answered, which MainScreenTest shows
        // the Top screen relies on.
        app().getPairInfo().setWifiSettingEnabled(true);
        app().getPairInfo().setTetherEnabled(true);
        PassNowActivity activity = Robolectric.buildActivity(PassNowActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String loadingMessage(Activity activity) {
        // Looked up by tag. Its message is read from the fragment's arguments, and null means no
        // loading dialog is shown.
        DialogFragment loading = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("CommonLoadingDialogFragment");
        return loading == null ? null : loading.getArguments().getString("BUNDLE_KEY_DIALOG_MESSAGE");
    }

    /** The find command and its confirmation; the peer takes the link and reads SEARCHSTART_REQ. */
    private static PairedPeer startSearch(PassNowActivity activity) throws Exception {
        activity.findViewById(R.id.ring_button).performClick();
        idle();
        // Confirms the find command in the dialog the ring button opens.
        ScreenTestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        // The last service started must carry connectAction 20, the function whose thread the
        // tests read later.
        assertEquals(20, started.get(started.size() - 1).getIntExtra("connectAction", 0));
        // Runs the started services, so the connection thread dials out and the peer can accept.
        PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        peer.send(new CommStartMessage(1, 0));
        // After the peer's CommStartMessage, the app's next message must be SEARCHSTART_REQ, or
        // expect fails.
        peer.expect(MessageType.SEARCHSTART_REQ);
        return peer;
    }

    /** The peer accepts the search; the screen shows that the paired device is being called. */
    private static PairedPeer searching(PassNowActivity activity) throws Exception {
        PairedPeer peer = startSearch(activity);
        // Result 0 accepts the search. peerInACallRefusesTheSearchWithTheFailureMessage sends -1
        // instead.
        peer.send(new SearchStartResEntry(0, 0));
        String calling = app().getString(R.string.Passnow_DialogMessage_CallingPairDevice);
        await(() -> calling.equals(loadingMessage(activity)));
        return peer;
    }

    /** The task of the thread's next timer (sendTimer or waitTimer), once armed anew. */
    private static TimerTask nextTask(AbstractConnectionThread thread, String timer, Object before)
            throws InterruptedException {
        // Waits until the timer field holds an object other than before, so a timer armed earlier
        // is not taken again. A null before accepts any armed timer.
        await(() -> {
            Object armed = ReflectionHelpers.getField(thread, timer);
            return armed != null && armed != before;
        });
        // The field named task is read from that object by reflection, and the caller runs it at
        // once.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(thread, timer), "task");
    }

    @Test
    public void searchFromHereBeaconsSixTimesThenEnds() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer peer = searching(activity);
        String calling = app().getString(R.string.Passnow_DialogMessage_CallingPairDevice);

        // Each beacon is due 10 s after the last answer: the test runs the armed task instead.
        AbstractConnectionThread thread = ConnectionFunctionManager.getInstance().getThreadFromFunction(20);
        Object timer = null;
        // Each round remembers the sendTimer it used, so the next round waits for a newly armed
        // one. After the sixth answer, the app's next message must be SEARCHEND_REQ.
        for (int beacon = 0; beacon < 6; beacon++) {
            TimerTask send = nextTask(thread, "sendTimer", timer);
            timer = ReflectionHelpers.getField(thread, "sendTimer");
            send.run();
            peer.expect(MessageType.SEARCHIND_REQ);
            assertEquals(calling, loadingMessage(activity));
            peer.send(new EmptyEntry(MessageType.SEARCHIND_RES));
        }
        peer.expect(MessageType.SEARCHEND_REQ);
        peer.send(new EmptyEntry(MessageType.SEARCHEND_RES));
        // The search has ended once the loading dialog is gone and no connect function is left.
        await(() -> loadingMessage(activity) == null
                && ConnectionFunctionManager.getInstance().getFunctionMapSize() == 0);
        assertNull(ScreenTestSupport.dialog());
        peer.close();
    }

    @Test
    public void peerInACallRefusesTheSearchWithTheFailureMessage() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer peer = startSearch(activity);
        // Result -1 refuses the search: a failure dialog replaces the loading dialog, and the
        // function ends.
        peer.send(new SearchStartResEntry(-1, 0));
        String failure = app().getString(R.string.Passnow_DialogMessage_Failure);
        await(() -> failure.equals(ScreenTestSupport.dialogText())
                && ConnectionFunctionManager.getInstance().getFunctionMapSize() == 0);
        assertNull(loadingMessage(activity));
        peer.close();
    }

    @Test
    public void silentPeerEndsTheSearchWhenTheBeaconWaitRunsOut() throws Exception {
        PassNowActivity activity = topScreen();
        // The search has started on the screen before the beacon wait can run out.
        PairedPeer peer = searching(activity);
        AbstractConnectionThread thread = ConnectionFunctionManager.getInstance().getThreadFromFunction(20);
        // The waitTimer armed before the beacon is kept, so nextTask below waits for the one armed
        // after SEARCHIND_REQ.
        Object waitForStart = ReflectionHelpers.getField(thread, "waitTimer");
        nextTask(thread, "sendTimer", null).run();
        peer.expect(MessageType.SEARCHIND_REQ);
        // The peer does not answer: the 5 s wait for its answer runs out, for function 20.
        nextTask(thread, "waitTimer", waitForStart).run();
        await(() -> loadingMessage(activity) == null
                && ConnectionFunctionManager.getInstance().getFunctionMapSize() == 0);
        // Ending on a timeout still sends the search-end broadcast.
        assertTrue(broadcast("jp.co.welrirel.android.passnow.ACTION_SEARCH_END"));
        peer.close();
    }

    @Test
    public void linkDroppedBySearchedDeviceEndsTheSearch() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer peer = searching(activity);
        // The peer closing its side is the only trigger here.
        peer.close();
        await(() -> loadingMessage(activity) == null
                && ConnectionFunctionManager.getInstance().getFunctionMapSize() == 0);
        assertTrue(broadcast("jp.co.welrirel.android.passnow.ACTION_SEARCH_END"));
    }

    // ---- Be searched ----

    /**
     * Listening as the pair, with the searching sound known to the media player. The first
     * activity a JVM builds can take longer than the search's 12 s wait: one is built first.
     */
    private static PairedPeer listen() throws Exception {
        // Sets the searching layout on a throwaway activity, so that first build does not use up
        // the search's wait.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(R.layout.activity_searching);
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. Here the
        // searching sound gets a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName()
                + "/" + Sounds.searching), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PairedPeer.pairApp(app());
        new PassnowServiceController(app()).startConnectService(false);
        // Runs the started services, so the app listens, and the peer dials that listening
        // service.
        return PairedPeer.dialListeningService(PairedPeer.runStartedServices());
    }

    /** The screen the app launches when the peer starts a search, as the system starts it. */
    private static ActivityController<PassnowCalledPairDeviceShowActivity> launched() throws Exception {
        Intent launch;
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        // Polls without idling, since the launch comes from the connection thread. Fails with "not
        // launched" after PairedPeer.WAIT.
        while ((launch = shadowOf(app()).getNextStartedActivity()) == null) {
            assertTrue("not launched", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // The intent is resolved through the package manager to check it reaches the called-device
        // screen. Then the activity is built from that same intent.
        assertEquals(PassnowCalledPairDeviceShowActivity.class.getName(),
                app().getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        return Robolectric.buildActivity(PassnowCalledPairDeviceShowActivity.class, launch).setup();
    }

    private static ActivityController<PassnowCalledPairDeviceShowActivity> beSearched(PairedPeer peer)
            throws Exception {
        // The app speaks first with CONN_COMM_START, then must answer the peer's search request
        // with result 0 before the screen is launched.
        peer.expect(MessageType.CONN_COMM_START);
        peer.send(new SearchStartReqEntry(null));
        SearchStartResEntry answer = peer.expect(MessageType.SEARCHSTART_RES);
        assertEquals(0, answer.getResult());
        return launched();
    }

    @Test
    public void beSearchedRingsUntilTheStopButtonEndsTheSearchOnBothSides() throws Exception {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Silent before the search, so the test can see the ringer forced to normal and then
        // restored.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        PairedPeer peer = listen();
        ActivityController<PassnowCalledPairDeviceShowActivity> controller = beSearched(peer);
        PassnowCalledPairDeviceShowActivity screen = controller.get();

        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());
        // While ringing, the music stream is at its maximum volume, and the searching sound loops.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Sounds.searching, shadowOf(screen.ringPlayer).getSourceResId());
        assertTrue(screen.ringPlayer.isLooping() && screen.ringPlayer.isPlaying());
        assertTrue(vibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A beacon is still answered while the screen is up.
        peer.send(new EmptyEntry(MessageType.SEARCHIND_REQ));
        peer.expect(MessageType.SEARCHIND_RES);

        screen.findViewById(R.id.searching_show_stop).performClick();
        assertTrue(screen.isFinishing());
        // The stop button alone restores the ringer and stops vibration and the wake lock, before
        // the activity is destroyed.
        assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());
        assertFalse(vibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Closing asks the service to listen again and to end the search (1014): listening again
        // drops the link, which ends the search on the peer (see linkDroppedBySearchedDeviceEndsTheSearch).
        controller.pause().stop().destroy();
        PairedPeer.runStartedServices();
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        assertTrue(broadcast("jp.co.welrirel.android.passnow.ACTION_SEARCH_END"));
        // Sending on the dropped link must throw IOException.
        try {
            peer.send(new EmptyEntry(MessageType.SEARCHIND_REQ));
            fail("the app kept the link open");
        } catch (IOException dropped) {
        }
        peer.close();
    }

    @Test
    public void searchEndFromThePairClosesTheScreenAndRestoresTheRinger() throws Exception {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        PairedPeer peer = listen();
        ActivityController<PassnowCalledPairDeviceShowActivity> controller = beSearched(peer);
        PassnowCalledPairDeviceShowActivity screen = controller.get();
        peer.send(new EmptyEntry(MessageType.SEARCHEND_REQ));
        peer.expect(MessageType.SEARCHEND_RES);
        // SEARCHEND_REQ is handled off the main thread, so finishing is awaited rather than
        // asserted at once.
        await(screen::isFinishing);
        controller.pause().stop().destroy();

        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringerMode());
        // Destroy releases the ring player and sets the field to null.
        assertNull(screen.ringPlayer);
        assertFalse(vibrating());
        await(() -> ConnectionFunctionManager.getInstance().getFunctionMapSize() == 0);
        peer.close();
    }

    @Test
    public void bluetoothOffOrAConnectErrorClosesTheScreen() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName()
                + "/" + Sounds.searching), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PairedPeer.pairApp(app());
        // Each intent, on its own, must close the screen.
        Intent[] closers = {
            new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF),
            new Intent("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR"),
        };
        for (Intent closer : closers) {
            ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
            // Starts the called-device screen directly, with no peer or link, so only the
            // broadcast can close it.
            new PairActivityLauncher(app()).sendCalledPairDevice(0);
            ActivityController<PassnowCalledPairDeviceShowActivity> controller = launched();
            assertTrue(vibrating());
            app().sendBroadcast(closer);
            idle();
            // The action is the failure message, naming which closer left the screen open.
            assertTrue(closer.getAction(), controller.get().isFinishing());
            controller.pause().stop().destroy();
            assertEquals(AudioManager.RINGER_MODE_SILENT, ringerMode());
            assertFalse(vibrating());
        }
    }
}
