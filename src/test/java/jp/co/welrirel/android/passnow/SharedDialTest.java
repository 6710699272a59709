/*
 * Covers dialling through the paired device. This device's shared dial activity, chosen for
 * ACTION_DIAL only when the pair has telephony and this device has none, forwards the number to
 * the peer as a phone request. The peer can also ask this app to open its own dialer. Each test
 * runs as Android 9 with Bluetooth on and ends with ScreenTestSupport.tearDown. The link threads
 * run off the main looper, so the tests poll the function table, broadcasts and settings until
 * PairedPeer.WAIT ms have passed.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.PhoneRequestMessage;

/** Dialling on the paired device, and the shared dial screen that starts it. */
@RunWith(RobolectricTestRunner.class)
public class SharedDialTest {
    /**
     * Both directions compare against this tel: URI exactly as written, so the request text and
     * the dialer intent's data must match it.
     */
    private static final String NUMBER = "tel:0312345678";

    @Before
    public void startAsAndroid9() {
        ScreenTestSupport.bluetooth(true);
        ScreenTestSupport.asAndroid9();
    }

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    private static Intent dial() {
        return new Intent(Intent.ACTION_DIAL, Uri.parse(NUMBER));
    }

    /**
     * The package manager decides which activity handles ACTION_DIAL; this is true only when the
     * shared dial activity is chosen.
     */
    private static boolean dialScreenChosen() {
        ResolveInfo chosen = app().getPackageManager().resolveActivity(dial(), 0);
        return chosen != null && PassnowSharedDialActivity.class.getName().equals(chosen.activityInfo.name);
    }

    /**
     * Polls every 10 ms until the function table is empty or the wait runs out, then asserts it is
     * empty, so a stuck function fails with a count instead of hanging.
     */
    private static void awaitNoFunction() throws InterruptedException {
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (ConnectionFunctionManager.getInstance().getFunctionMapSize() > 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
    }

    /** The peer dials the listening app and asks it to dial NUMBER; returns the app's answer. */
    private static PairedPeer requestDial() throws Exception {
        new PassnowServiceController(app()).startConnectService(false);
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        peer.expect(MessageType.CONN_COMM_START);
        PhoneRequestMessage request = new PhoneRequestMessage();
        request.phoneNumber = NUMBER;
        peer.send(request);
        peer.expect(MessageType.CONN_RESPONSE_PHONE);
        // The dial request's function must be gone before callers look for the dialer activity the
        // app started.
        awaitNoFunction();
        return peer;
    }

    @Test
    public void dialFromHereSendsTheNumberToThePair() throws Exception {
        PassnowApplication app = app();
        PairedPeer.pairApp(app);
        // As the pairing leaves it (onPairSettingSaved): the pair has telephony, this device has none.
        app.setDialEnabled(app, app.getPairInfo().hasTelephony);
        // Any number of later starts keep it.
        app.onCreate();
        app.onCreate();
        assertTrue(dialScreenChosen());

        // The dial activity finishes at once after handing the number to the service.
        assertTrue(Robolectric.buildActivity(PassnowSharedDialActivity.class, dial()).setup().get().isFinishing());
        PairedPeer.runStartedServices();
        // The app dials the peer; the peer greets it and must receive CONN_REQUEST_PHONE carrying
        // the number.
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        peer.send(new CommStartMessage(1, 0));
        PhoneRequestMessage request = peer.expect(MessageType.CONN_REQUEST_PHONE);
        assertEquals(NUMBER, request.getText());
        peer.send(new EmptyEntry(MessageType.CONN_RESPONSE_PHONE));
        awaitNoFunction();
        // The link's thread sends the broadcast after it has left the function table.
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, and the list is read again on each pass.
        while ((sent.isEmpty() || !"jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE".equals(
                sent.get(sent.size() - 1).getAction())) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            sent = shadowOf(app).getBroadcastIntents();
        }
        assertEquals("jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE", sent.get(sent.size() - 1).getAction());
        peer.close();
    }

    @Test
    public void dialScreenIsEnabledOnlyForATelephonyPairOnADeviceWithout() {
        PassnowApplication app = app();
        // With the setting disabled, the dial screen is not chosen. With FEATURE_TELEPHONY on this
        // device, enabling it still leaves the screen unchosen.
        app.setDialEnabled(app, false);
        assertFalse(dialScreenChosen());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        app.setDialEnabled(app, true);
        assertFalse(dialScreenChosen());
    }

    @Test
    public void dialIsNotSentWithoutPairOrDuringDatabaseUpgrade() {
        PassnowApplication app = app();
        // Without a pair the activity finishes; with a pair but database_upgrade set in the
        // default preferences it also finishes, and neither case records a service start.
        assertTrue(Robolectric.buildActivity(PassnowSharedDialActivity.class, dial()).setup().get().isFinishing());
        PairedPeer.pairApp(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("database_upgrade", true).commit();
        assertTrue(Robolectric.buildActivity(PassnowSharedDialActivity.class, dial()).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dialRequestedByThePairOpensTheDialer() throws Exception {
        PassnowApplication app = app();
        PairedPeer.pairApp(app);
        app.setDialEnabled(app, true);
        PairedPeer peer = requestDial();
        // The app opens ACTION_DIAL with the same tel: URI the peer sent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, opened.getAction());
        assertEquals(NUMBER, opened.getDataString());
        // Disabled while the dialer opens, enabled again afterwards.
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (!app.isDialEnabled(app) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(app.isDialEnabled(app));
        peer.close();
    }

    @Test
    public void dialRequestDuringACallIsAnsweredWithoutOpeningTheDialer() throws Exception {
        PassnowApplication app = app();
        PairedPeer.pairApp(app);
        // Off-hook, the app still answers the request, since requestDial expects
        // CONN_RESPONSE_PHONE, but it starts no activity.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        PairedPeer peer = requestDial();
        assertNull(shadowOf(app).getNextStartedActivity());
        peer.close();
    }
}
