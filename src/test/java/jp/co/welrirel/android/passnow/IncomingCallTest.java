/*
 * Tests, under Robolectric, that a call ringing or ending on this phone is forwarded to the paired
 * device as an incoming-call request. The app dials out, and PairedPeer accepts that link and
 * greets the app with CommStartMessage. Each test then raises a phone state broadcast or makes a
 * direct call, checks the request's fields and answers with the matching response. It waits until
 * ConnectionFunctionManager holds no functions before closing the link. SDK_INT is forced to 28
 * while pairing and set back to 35 in tearDown, since it is a static field that later tests would
 * otherwise see.
 */
package jp.co.welrirel.android.passnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.notify.PassnowNotifyService;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CONN_REQUEST2_INCOMEEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.IncomeRequestMessage;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;

/** Job 1 of the incoming call: the phone forwards its incoming call to the paired device. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * The number as the phone state broadcast carries it; the contact row stores "090-1234-5678",
     * yet the forwarded request must name Taro, so the app's own selection has to match the row
     * from this form.
     */
    static final String NUMBER = "09012345678";
    private PassnowApplication app;

    /** The phone's contacts: one data table, queried with the app's own selection. */
    public static class Contacts extends QueryOnlyProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, made anew for each provider instance and
            // closed in tearDown.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table data (data1 text, display_name text)");
            db.execSQL("insert into data values (?, ?)", new Object[] {"090-1234-5678", "Taro"});
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The app's columns, selection and arguments go straight to SQLite, so the app may
            // only ask for data1 and display_name here; any other column fails the query.
            return db.query("data", columns, selection, args, null, null, order);
        }
    }

    /**
     * Paired, Bluetooth on, the notification listener allowed, as on Android 9. The provider,
     * made on first use, clears the preferences on this SDK: it is made before the pair is stored.
     */
    static PassnowApplication pairedWithNotificationAccess() {
        PassnowApplication app = (PassnowApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The setting names this package's listener component, which is what lets the app forward
        // calls; noForwardingWithoutNotificationAccessOrToAnOlderPeer empties it to show the
        // opposite case.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/jp.co.welrirel.android.passnow.notify.NotificationListenerService");
        new PairDeviceDao(app).getPairDeviceInfo();
        PairedPeer.pairApp(app);
        // Build.VERSION.SDK_INT is final, so it is set by reflection and stays 28 for every later
        // test until tearDown, or restoreSdk in the screen test, puts back 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        return app;
    }

    private Contacts contacts;

    @Before
    public void setUp() {
        app = pairedWithNotificationAccess();
        // Registered under the contacts authority so the app's ContactsContract lookups reach this
        // table; the instance is kept so tearDown can close its database.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        contacts.db.close();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * Sends the broadcast the system sends on a call state change, then idles so the app's
     * receiver has run before the test goes on.
     */
    static void phoneState(String state, String number) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        ScreenTestSupport.idle();
    }

    /** Waits until the app has ended every function it ran. */
    static void awaitFunctionsEnded() throws InterruptedException {
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        // The map is empty only once every function the app started has been removed; the loop
        // checks every 10 ms until PairedPeer.WAIT runs out, then fails the test.
        while (ConnectionFunctionManager.getInstance().getFunctionMapSize() != 0) {
            if (System.currentTimeMillis() > deadline) {
                fail("the app's functions did not end");
            }
            Thread.sleep(10);
        }
    }

    /** The app dials the paired peer, which greets it as its pair; returns the request it gets. */
    static <T extends IncomeRequestMessage> T peerGets(MessageType type, PairedPeer[] link) throws Exception {
        // Running the started services makes the app dial out; the link goes back through the
        // one-element array so the caller can answer and close it, while the typed request is the
        // return value.
        PairedPeer.runStartedServices();
        link[0] = PairedPeer.acceptOutgoingConnection();
        link[0].send(new CommStartMessage(1, 0));
        return link[0].expect(type);
    }

    @Test
    public void forwardIncomingCall() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        PairedPeer[] link = new PairedPeer[1];
        CONN_REQUEST2_INCOMEEntry ringing = peerGets(MessageType.CONN_REQUEST2_INCOME, link);
        assertEquals(NUMBER, ringing.mPhoneNum);
        assertEquals("Taro", ringing.mPersonal);
        assertEquals(1, ringing.mIncomeStat);
        assertEquals(Locale.getDefault().getLanguage(), ringing.mLocale);
        // Forwarding a ringing call also leaves the notification service listening.
        assertTrue(PassnowNotifyService.isListening());
        // The response lets the app end its function; the link is closed only after the function
        // map is empty.
        link[0].send(new EmptyEntry(MessageType.CONN_RESPONS2_INCOME));
        awaitFunctionsEnded();
        link[0].close();

        // The ended call goes out on a new link as a second request: same number, status 0 and no
        // contact name.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        CONN_REQUEST2_INCOMEEntry ended = peerGets(MessageType.CONN_REQUEST2_INCOME, link);
        assertEquals(NUMBER, ended.mPhoneNum);
        assertNull(ended.mPersonal);
        assertEquals(0, ended.mIncomeStat);
        link[0].send(new EmptyEntry(MessageType.CONN_RESPONS2_INCOME));
        awaitFunctionsEnded();
        link[0].close();
    }

    @Test
    public void callEndingWhileStillForwardedIsRepostedAfterASecond() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        PairedPeer[] link = new PairedPeer[1];
        peerGets(MessageType.CONN_REQUEST2_INCOME, link);

        // The call ends before the peer has answered: the status-0 request waits 1 s and comes again.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
        // The ended-call request is handled while the ringing one is still unanswered; the app
        // then starts a service again by itself, which the loop only peeks at, so it stays queued.
        PairedPeer.runStartedServices();
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        Intent again;
        while ((again = shadowOf(app).peekNextStartedService()) == null) {
            assertTrue("no re-post", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        // connectAction 4 with retry count 1 is the re-posted ended-call request; it runs in the
        // next peerGets, once the ringing request has been answered.
        assertEquals(4, again.getIntExtra("connectAction", 0));
        assertEquals(1, again.getIntExtra("passnow_incoming_retrycount", 0));
        link[0].send(new EmptyEntry(MessageType.CONN_RESPONS2_INCOME));
        awaitFunctionsEnded();
        link[0].close();

        CONN_REQUEST2_INCOMEEntry ended = peerGets(MessageType.CONN_REQUEST2_INCOME, link);
        assertEquals(0, ended.mIncomeStat);
        link[0].send(new EmptyEntry(MessageType.CONN_RESPONS2_INCOME));
        awaitFunctionsEnded();
        link[0].close();
    }

    @Test
    public void noForwardingWithoutNotificationAccessOrToAnOlderPeer() throws Exception {
        // An empty listener setting means no notification access, so a ringing call starts no
        // service at all.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertNull(shadowOf(app).peekNextStartedService());

        // A peer of version code 1 is not secured, and this build (without the share activity)
        // forwards only to a secured pair.
        pairedWithNotificationAccess();
        // Pairing again restores access, and only the stored peer's version differs from
        // forwardIncomingCall; still no service is started.
        app.getPairInfo().appVersion = "010000";
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void olderPeerGetsTheOlderRequest() throws Exception {
        // A pair with this device name gets the older CONN_REQUEST_INCOME request and answers with
        // CONN_RESPONSE_INCOME, not the version-2 messages.
        app.getPairInfo().deviceName = "SHF31";
        // Calls the controller directly instead of sending a phone state broadcast, passing status
        // 1 and the name itself.
        new PassnowServiceController(app).startIncoming(NUMBER, "Taro", 1);
        PairedPeer[] link = new PairedPeer[1];
        IncomeRequestMessage ringing = peerGets(MessageType.CONN_REQUEST_INCOME, link);
        assertEquals("Taro", ringing.mPersonal);
        assertEquals(1, ringing.mIncomeStat);
        link[0].send(new EmptyEntry(MessageType.CONN_RESPONSE_INCOME));
        awaitFunctionsEnded();
        link[0].close();
    }
}
