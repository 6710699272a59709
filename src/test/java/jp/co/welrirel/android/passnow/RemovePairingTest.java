/*
 * Covers removing the pairing from the Top screen's menu, after a major update, at the peer's
 * request, and when the peer is out of reach. In that last case the app drops the pair but keeps
 * listening for a day under a resident timer and an alarm. Tests build the Top screen through
 * TopScreenTetheringTest and play the peer with PairedPeer. They read the connectAction extra of
 * the service intent the app starts to see which path it took. forgottenAndStopped holds the
 * shared end state: no pair stored, the connection service stopped by itself, and the pairing
 * fragment shown. tearDown restores the SDK level and Top screen state and drains the AsyncTask
 * executor, so leftover tasks do not run into the next test.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialog;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialogText;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.idle;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static jp.co.welrirel.android.passnow.TopScreenTetheringTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.PassnowConnectionService;
import jp.co.welrirel.android.passnow.conn.TemporaryResidentManager;
import jp.co.welrirel.android.passnow.dialog.PairingFragment;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectRequest;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;

/** Removing the pairing from either side, and the temporary resident state when the peer is out of reach. */
@RunWith(RobolectricTestRunner.class)
public class RemovePairingTest {

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    /** The Top screen's remove-pairing command, confirmed with Yes; returns the connectAction it sends. */
    private static int removeFromTopScreen(ActivityController<PassNowActivity> top) {
        // Clearing first makes peekNextStartedService return the intent this removal starts, not
        // one left from earlier.
        shadowOf(app()).clearStartedServices();
        // Menu item 2 is the remove-pairing command, and its confirm dialog must name the paired
        // device.
        shadowOf(top.get()).clickMenuItem(2);
        idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_CancelPairing, PairedPeer.NAME), dialogText());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The tests expect 14 here when a peer session is open and 10 when none is.
        return shadowOf(app()).peekNextStartedService().getIntExtra("connectAction", 0);
    }

    private static void assertPairForgotten() {
        // Both the paired flag and the stored pair info must be gone.
        assertFalse(app().isAlreadyPaired());
        assertNull(app().getPairInfo());
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void removeFromTopScreenClosesTheSessionForgetsThePairAndShowsPairing() throws Exception {
        ActivityController<PassNowActivity> top = TopScreenTetheringTest.topScreen(false);
        // The peer holds a Bluetooth session with the app (function 12).
        PassnowConnectionService service = PairedPeer.runStartedServices();
        // The peer dials the app's listening service and opens a continuous session with
        // ConnectRequest.
        PairedPeer session = PairedPeer.dialListeningService(service);
        session.expect(MessageType.CONN_COMM_START);
        session.send(new ConnectRequest());
        session.expect(MessageType.CCONNECT_RES);
        // Waiting until the app registers the session's continuous thread ensures the removal sees
        // an open session.
        await(() -> ConnectionFunctionManager.getInstance().getContinuousThreadFromFunction(12) != null);

        // The session is closed first: the app drops its socket, which ends the link.
        assertEquals(14, removeFromTopScreen(top));
        // Running the started service lets the app act on connectAction 14 before the peer's side
        // is closed.
        PairedPeer.runStartedServices();
        session.close();
        idle();
        // The session's end goes on with the removal itself.
        assertEquals(10, shadowOf(app()).peekNextStartedService().getIntExtra("connectAction", 0));
        // The app then dials the peer again, and the peer must receive REMOVEPAIR_REQ and confirm
        // it.
        PairedPeer peer = TopScreenTetheringTest.peerAnswersDial();
        peer.expect(MessageType.REMOVEPAIR_REQ);
        peer.send(new EmptyEntry(MessageType.REMOVEPAIR_RES));
        forgottenAndStopped(peer, service, top);
    }

    /** Once the pair is forgotten and the link closed: the service has stopped and the pairing screen shows. */
    private static void forgottenAndStopped(PairedPeer peer, PassnowConnectionService service,
            ActivityController<PassNowActivity> top) throws Exception {
        // The paired flag is cleared away from the main looper, so it is polled, and the peer is
        // closed only after that.
        await(() -> !app().isAlreadyPaired());
        peer.close();
        idle();

        assertPairForgotten();
        // A normal removal ends with the service stopping itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(screen(top.get()) instanceof PairingFragment);
    }

    @Test
    public void removeAfterAMajorUpdateAsksWithoutTheNameAndGoesOn() throws Exception {
        ActivityController<PassNowActivity> top = TopScreenTetheringTest.topScreen(false);
        // With the version-up flag set, the confirm message is the legacy one without the peer's
        // name, and the removal goes straight to connectAction 10.
        app().setVersionUpFlag(true);
        shadowOf(app()).clearStartedServices();
        shadowOf(top.get()).clickMenuItem(2);
        idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_CancelPairingLegacy), dialogText());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10, shadowOf(app()).peekNextStartedService().getIntExtra("connectAction", 0));
    }

    @Test
    public void removedByThePeerForgetsThePair() throws Exception {
        // launchTopScreen is used here rather than topScreen, so the device-status request is
        // never answered and this test starts its own listening service.
        ActivityController<PassNowActivity> top = TopScreenTetheringTest.launchTopScreen();
        shadowOf(app()).clearStartedServices();
        new PassnowServiceController(app()).startConnectService(false);
        PassnowConnectionService service = PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.dialListeningService(service);
        peer.expect(MessageType.CONN_COMM_START);
        // The peer asks for removal, and the app must confirm with REMOVEPAIR_RES before it
        // forgets the pair.
        peer.send(new EmptyEntry(MessageType.REMOVEPAIR_REQ));
        peer.expect(MessageType.REMOVEPAIR_RES);
        forgottenAndStopped(peer, service, top);
    }

    @Test
    public void unreachablePeerDropsThePairAndListensADayForAnotherDevice() throws Exception {
        ActivityController<PassNowActivity> top = TopScreenTetheringTest.topScreen(false);
        assertEquals(10, removeFromTopScreen(top));
        // The peer is out of reach: every dial of the app fails.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PairedPeer.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        // Running the service makes it try to dial the peer, which is now out of reach.
        PassnowConnectionService service = PairedPeer.runStartedServices();
        // The service stores the resident timer first and registers its alarm just after it.
        await(() -> TemporaryResidentManager.getInstance().isResidentKeep(app())
                && shadowOf(alarms()).peekNextScheduledAlarm() != null);
        idle();

        assertPairForgotten();
        // The pair is forgotten, yet isPaired still reports true and the protocol version is 0.
        assertTrue(app().isPaired());
        assertEquals(0, app().getPairProtocolVersion());
        long due = app().getPairConnectFailedTimer();
        // The resident timer falls due one day (86400000 ms) from now; the 60000 ms tolerance
        // covers the time the test itself takes.
        assertEquals(System.currentTimeMillis() + 86400000L, due, 60000L);
        // The alarm is RTC_WAKEUP and set for the same due time.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(due, alarm.triggerAtTime, 60000L);
        // Unlike a normal removal, the service keeps running so it can still listen.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(app().getString(R.string.Passnow_DialogMessage_NFPCancelPairing), dialogText());
        // Confirming the out-of-reach message brings up the pairing screen.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen(top.get()) instanceof PairingFragment);

        // Still listening: the first device to dial, another than the old pair, is let in.
        PairedPeer newDevice = PairedPeer.dialListeningService(service, "00:11:22:33:CC:DD");
        // The app greets the new device with settingState 0 and leaves the resident state as soon
        // as that device connects.
        CommStartMessage start = newDevice.expect(MessageType.CONN_COMM_START);
        assertEquals(0, start.settingState);
        assertFalse(TemporaryResidentManager.getInstance().isResidentKeep(app()));
        newDevice.close();
    }

    @Test
    public void residentAlarmSparesTheMainScreenAndTimeSetRearmsIt() throws Exception {
        // A resident state stored before the clock changed, its alarm lost: TIME_SET sets it again.
        long due = System.currentTimeMillis() + 3600000L;
        // A resident timer one hour ahead is stored with no alarm registered.
        app().setPairConnectFailedTimer(due);
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // After TIME_CHANGED, the app registers the alarm at exactly the stored due time.
        assertEquals(due, alarm.triggerAtTime);

        // The alarm with the main screen in front ends the resident state and leaves the service.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A running task with PassNowActivity on top stands in for the main screen being in front.
        task.topActivity = new ComponentName(app(), PassNowActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        shadowOf(app()).clearStartedServices();
        // Firing the alarm's PendingIntent ends the resident state and resets the timer to 0; with
        // the main screen in front, no service is started.
        alarm.operation.send();
        idle();
        assertFalse(TemporaryResidentManager.getInstance().isResidentKeep(app()));
        assertEquals(0L, (long) app().getPairConnectFailedTimer());
        assertNull(shadowOf(app()).peekNextStartedService());
    }
}
