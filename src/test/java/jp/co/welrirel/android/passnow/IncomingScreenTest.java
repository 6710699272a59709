/*
 * Tests, under Robolectric, how this device shows a call forwarded by the paired device. peerCalls
 * starts the app's listening connect service and has PairedPeer dial it. It sends the request,
 * waits for the matching response and for every function to end, then returns the activity intent
 * the app started, or null. show builds PassnowIncomingShowActivity from that intent. The tests
 * check the shown name or number, the quick reply view, ringtone, vibration, wake lock and
 * screen-on flag, and each way the screen closes. The SDK level set to 28 while pairing is
 * restored to 35 after each test.
 */
package jp.co.welrirel.android.passnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CONN_REQUEST2_INCOMEEntry;
import jp.co.welrirel.android.passnow.protocol.entry.IncomeRequestMessage;

/** Job 2 of the incoming call: the paired device's incoming call shown on this device. */
@RunWith(RobolectricTestRunner.class)
public class IncomingScreenTest {
    static final String NUMBER = IncomingCallTest.NUMBER;
    private PassnowApplication app;

    @Before
    public void setUp() {
        app = pairedWithRingtone();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Paired as on Android 9; the ringtone has media info (a minute long, so it loops no sooner). */
    static PassnowApplication pairedWithRingtone() {
        // Every data source gets the same media info: 60000 ms long, with a preparation delay of
        // 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return IncomingCallTest.pairedWithNotificationAccess();
    }

    /**
     * Builds a version-2 request; status 1 is a ringing call and 0 its end, as the forwarding side
     * sends them.
     */
    static CONN_REQUEST2_INCOMEEntry call(String name, int status, String locale) {
        CONN_REQUEST2_INCOMEEntry call = new CONN_REQUEST2_INCOMEEntry();
        call.mPhoneNum = NUMBER;
        call.mPersonal = name;
        call.mIncomeStat = status;
        call.mLocale = locale;
        return call;
    }

    /** The peer dials the listening app with its incoming call; returns the screen the app starts, or null. */
    static Intent peerCalls(IncomeRequestMessage call) throws Exception {
        PassnowApplication app = ScreenTestSupport.app();
        // startConnectService(false) starts the service that waits for the peer;
        // runStartedServices returns it so PairedPeer can dial its listener.
        new PassnowServiceController(app).startConnectService(false);
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        // The app speaks first with CONN_COMM_START; the request goes out only after that.
        peer.expect(MessageType.CONN_COMM_START);
        peer.send(call);
        // The expected answer follows the request's type: CONN_RESPONS2_INCOME for the version-2
        // entry, CONN_RESPONSE_INCOME for the older one.
        peer.expect(call instanceof CONN_REQUEST2_INCOMEEntry
                ? MessageType.CONN_RESPONS2_INCOME : MessageType.CONN_RESPONSE_INCOME);
        IncomingCallTest.awaitFunctionsEnded();
        peer.close();
        // Consumes the started intent; null means the app showed nothing for this call.
        return shadowOf(app).getNextStartedActivity();
    }

    static ActivityController<PassnowIncomingShowActivity> show(Intent intent) {
        // Fails unless the intent is the app's incoming-show action, then takes the activity
        // through create, start and resume.
        assertEquals("jp.co.welrirel.android.passnow.ACTION_COMPLETE_ACTION_INCOMING", intent.getAction());
        return Robolectric.buildActivity(PassnowIncomingShowActivity.class, intent).setup();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * A quietly closed screen is finishing, has set its ringtone player and wake lock fields to
     * null, and no longer vibrates.
     */
    private void assertClosedQuietly(PassnowIncomingShowActivity screen) {
        assertTrue(screen.isFinishing());
        assertNull(screen.ringtonePlayer);
        assertNull(screen.wakeLock);
        assertFalse(vibrating());
    }

    private void phoneCallState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void showCallFromPairedDevice() throws Exception {
        PassnowIncomingShowActivity screen = show(peerCalls(call("Taro", 1, "ja"))).get();
        assertEquals("Taro", ((TextView) screen.findViewById(R.id.incoming_show_display)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_quick).getVisibility());
        assertTrue(screen.ringtonePlayer.isPlaying());
        assertTrue(vibrating());
        assertTrue(screen.wakeLock.isHeld());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);

        // After 30 s of looper time with no action, the screen has closed itself.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertClosedQuietly(screen);
    }

    @Test
    public void peerLocalCallBluetoothOffScreenOffAndRejectCloseTheScreen() throws Exception {
        // This first intent is kept and reused to build each screen below, one for each way of
        // closing.
        Intent shown = peerCalls(call("Taro", 1, null));

        // Status 0 from the peer reaches the screen only while it is in front.
        assertNull(peerCalls(call("Taro", 0, null)));
        ActivityController<PassnowIncomingShowActivity> byPeer = show(shown);
        // The task list puts the incoming screen on top, so the next status-0 request yields an
        // intent, which newIntent delivers to the open screen.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, PassnowIncomingShowActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        byPeer.newIntent(peerCalls(call("Taro", 0, null)));
        assertClosedQuietly(byPeer.get());

        PassnowIncomingShowActivity byLocalCall = show(shown).get();
        // A call ringing on this phone closes the screen; the state is set back to idle so it does
        // not close the later screens.
        phoneCallState(TelephonyManager.CALL_STATE_RINGING);
        assertClosedQuietly(byLocalCall);
        phoneCallState(TelephonyManager.CALL_STATE_IDLE);

        PassnowIncomingShowActivity byBluetoothOff = show(shown).get();
        // Bluetooth turning off is checked only for the screen finishing, not for the ringtone,
        // wake lock or vibration.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ScreenTestSupport.idle();
        assertTrue(byBluetoothOff.isFinishing());

        ActivityController<PassnowIncomingShowActivity> byScreenOff = show(shown);
        // With the display off, pausing closes the screen; interactivity is set back on for the
        // next cases.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        byScreenOff.pause();
        assertClosedQuietly(byScreenOff.get());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);

        PassnowIncomingShowActivity byReject = show(shown).get();
        // The close button rejects the call.
        byReject.findViewById(R.id.incoming_show_close).performClick();
        assertClosedQuietly(byReject);
    }

    @Test
    public void olderRequestNumberOrCannotDisplayAndRingingByRingerMode() throws Exception {
        // The older request has no locale: no quick reply.
        IncomeRequestMessage older = new IncomeRequestMessage();
        older.mPhoneNum = NUMBER;
        older.mIncomeStat = 1;
        Intent numberOnly = peerCalls(older);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // In vibrate mode no ringtone player is made, but the device vibrates.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ActivityController<PassnowIncomingShowActivity> controller = show(numberOnly);
        PassnowIncomingShowActivity screen = controller.get();
        assertEquals(NUMBER, ((TextView) screen.findViewById(R.id.incoming_show_display)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.incoming_quick).getVisibility());
        assertNull(screen.ringtonePlayer);
        assertTrue(vibrating());
        // Taken through destroy so the next screen starts on its own.
        controller.pause().stop().destroy();

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Without a number but with a locale, the screen shows the cannot-display text and keeps
        // the quick reply view but disables it; silent mode leaves neither ringtone nor vibration.
        PassnowIncomingShowActivity hidden = show(numberOnly.putExtra("PhoneNumber", (String) null)
                .putExtra("passnow_incoming_locale", "ja")).get();
        assertEquals(app.getString(R.string.Passnow_CallLinkDialogmessage_CannotDisplayPhoneNumber),
                ((TextView) hidden.findViewById(R.id.incoming_show_display)).getText().toString());
        assertFalse(hidden.findViewById(R.id.incoming_quick).isEnabled());
        assertNull(hidden.ringtonePlayer);
        assertFalse(vibrating());

        // In a call here the peer's call is not shown.
        phoneCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // With this phone off-hook, the peer still gets its response, but no activity is started.
        assertNull(peerCalls(call("Taro", 1, null)));
    }
}
