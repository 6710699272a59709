package jp.co.welrirel.android.passnow.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.PairedPeer;
import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.QueryOnlyProvider;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyResponseMessage;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;

/** New missed calls, watched in the call log on DOCOMO builds and forwarded as notifications. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallForwardingTest {
    private PassnowApplication app;

    /** The phone's call log: its new missed calls, newest first (number, cached name, presentation). */
    public static class CallLogProvider extends QueryOnlyProvider {
        static final List<Object[]> missed = new ArrayList<Object[]>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER_PRESENTATION});
            for (Object[] row : missed) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    @Before
    public void startAsDocomoAndroid9() {
        app = (PassnowApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowBuild.setBrand("DOCOMO");
        ShadowBuild.setManufacturer("SHARP");
        CallLogProvider.missed.clear();
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        PairedPeer.pairApp(app);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** A call is missed: the call log changes and the listener's observer runs. */
    private static void missedCall(String number, String name, int presentation) {
        missedCall(new Object[] {number, name, presentation});
    }

    /** The call log changes, with the call row if one was missed. */
    private static void missedCall(Object[] row) {
        if (row != null) {
            CallLogProvider.missed.add(0, row);
        }
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardMissedCall() throws Exception {
        NotificationForwardingTest.listener();
        missedCall("0312345678", "Carol", CallLog.Calls.PRESENTATION_ALLOWED);
        PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        NotifyRequestMessage request = NotificationForwardingTest.answerDial(peer);
        assertEquals("com.android.phone", request.packageName);
        assertEquals(app.getString(R.string.defaultAppName), request.appName);
        assertEquals(app.getString(R.string.missedCallTicker, "Carol"), request.tickerText);
        assertEquals("0312345678", request.title);
        assertEquals(app.getString(R.string.missedCallSingle), request.text);
        peer.send(new NotifyResponseMessage());
        peer.close();
        assertEquals(1, app.getMissedCount());
    }

    @Test
    public void missedCallRules() {
        // A call missed before the start is counted at the start, so an outgoing call logged
        // afterwards (the log changes, no new missed call) sends nothing.
        CallLogProvider.missed.add(new Object[] {"0312345678", "Old Caller", CallLog.Calls.PRESENTATION_ALLOWED});
        NotificationForwardingTest.listener();
        missedCall(null);
        assertTrue(NotificationForwardingTest.sentItems().isEmpty());
        assertEquals(1, app.getMissedCount());

        // A second, withheld call: the count text, and the undisclosed text for name and number.
        missedCall("", null, CallLog.Calls.PRESENTATION_RESTRICTED);
        List<NotifyItemData> sent = NotificationForwardingTest.sentItems();
        assertEquals(1, sent.size());
        assertEquals(app.getString(R.string.missedCallMultiple, 2), sent.get(0).getText());
        assertEquals(app.getString(R.string.undisclosedNumber), sent.get(0).getTitle());
        assertEquals(app.getString(R.string.missedCallTicker, app.getString(R.string.undisclosedNumber)),
                sent.get(0).getTickerText());
        assertEquals(2, app.getMissedCount());

        // Calls read: the count falls and is stored, nothing is sent.
        CallLogProvider.missed.clear();
        missedCall("0399999999", "Dave", CallLog.Calls.PRESENTATION_ALLOWED);
        assertTrue(NotificationForwardingTest.sentItems().isEmpty());
        assertEquals(1, app.getMissedCount());

        // The phone app filtered: a rise is not sent and the count stays, to be tried again.
        new NotifyItemDao(app).updateFilterFlag(String.valueOf(filterId("com.android.phone")), true);
        missedCall("0388888888", "Erin", CallLog.Calls.PRESENTATION_ALLOWED);
        assertTrue(NotificationForwardingTest.sentItems().isEmpty());
        assertEquals(1, app.getMissedCount());

        // Not a DOCOMO build: the call log is not watched.
        ShadowBuild.setBrand("google");
        new NotifyItemDao(app).updateFilterFlag(String.valueOf(filterId("com.android.phone")), false);
        missedCall("0377777777", "Finn", CallLog.Calls.PRESENTATION_ALLOWED);
        assertTrue(NotificationForwardingTest.sentItems().isEmpty());
    }

    private int filterId(String pkg) {
        Cursor c = new NotifyItemDao(app).queryFilterByPackage(pkg);
        c.moveToFirst();
        int id = c.getInt(c.getColumnIndexOrThrow("_id"));
        c.close();
        return id;
    }
}
