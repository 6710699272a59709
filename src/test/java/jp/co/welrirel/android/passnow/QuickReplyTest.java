/*
 * Drives the quick reply end to end: the incoming-call screen lists canned replies, the chosen one
 * goes to the paired peer as an SMS request over the simulated Bluetooth link, and the peer's
 * result becomes a toast. The other direction is covered too. The peer asks this app to send an
 * SMS, and the app hands it to a service found by RESPOND_VIA_MESSAGE, or holds it until an
 * ongoing call ends. Each test starts from an app that is already paired and has a ringtone.
 * peerSendsSms and peerAsksSms each play one connection with a PairedPeer and close it before they
 * return.
 */
package jp.co.welrirel.android.passnow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.SendSmsReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendSmsResEntry;
import jp.co.welrirel.android.passnow.resources.ResourceIds;

/** Job 3 of the incoming call: a quick reply sent as an SMS by the paired phone. */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {
    /**
     * Reused from IncomingCallTest; quickReply expects the reply to go to this number, so it must
     * match the number the incoming call carries.
     */
    static final String NUMBER = IncomingCallTest.NUMBER;
    /**
     * These are the canned replies in the order the dialog must list them. quickReply compares
     * them one to one with the adapter's items, so adding, removing or reordering an entry changes
     * what the list must show.
     */
    static final int[] REPLIES = {R.string.Passnow_DialogList_CannotReceiveCall,
            R.string.Passnow_DialogList_PleaseMessageByMail, R.string.Passnow_DialogList_CallbackSoon,
            R.string.Passnow_DialogList_Redial};
    private PassnowApplication app;

    @Before
    public void setUp() {
        // Each test gets an app already paired and given a ringtone, built the way the
        // incoming-screen tests build it.
        app = IncomingScreenTest.pairedWithRingtone();
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field set by reflection, so a level set during a test would stay for
        // the next one; 35 is put back after each test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** The app dials the peer with its SMS request; the peer answers with the result. */
    private SendSmsReqEntry peerSendsSms(int result) throws Exception {
        // Running the services the app has started makes it dial out, and the peer accepts that
        // connection.
        PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        peer.send(new CommStartMessage(1, 0));
        SendSmsReqEntry request = peer.expect(MessageType.SENDSMS_REQ);
        // The answer repeats the request's number. Its mResult decides the toast: quickReply
        // passes 0 and expects SMS_SENT, while the failure test passes 2 and expects
        // SMS_SEND_FAILED.
        SendSmsResEntry response = new SendSmsResEntry(request.phoneNumber);
        response.mResult = result;
        peer.send(response);
        // Waiting for the app's functions to end before closing keeps the close from cutting the
        // exchange short. Idling the main looper afterwards lets the toast post.
        IncomingCallTest.awaitFunctionsEnded();
        peer.close();
        ScreenTestSupport.idle();
        return request;
    }

    /** The peer asks the listening app to send an SMS; returns the app's answer. */
    private SendSmsResEntry peerAsksSms() throws Exception {
        // startConnectService(false) leaves the app listening, and the peer then dials that
        // listening service.
        new PassnowServiceController(app).startConnectService(false);
        PairedPeer peer = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        // The app's greeting must arrive before the request is sent.
        peer.expect(MessageType.CONN_COMM_START);
        SendSmsReqEntry request = new SendSmsReqEntry(null);
        request.phoneNumber = NUMBER;
        request.smsBody = "text";
        peer.send(request);
        // The answer's mResult is 0 when the app could hand the SMS on. Without a messaging
        // service it is 2, as peerSideSendsTheSmsAndAnswers shows.
        SendSmsResEntry response = peer.expect(MessageType.SENDSMS_RES);
        IncomingCallTest.awaitFunctionsEnded();
        peer.close();
        return response;
    }

    /** The phone maker's messaging app, which sends an SMS for RESPOND_VIA_MESSAGE. */
    private void installMessaging() {
        // This registers a service in the shadow package manager that answers RESPOND_VIA_MESSAGE
        // for smsto: data; without it the app finds no service to hand the SMS to.
        ComponentName headless = new ComponentName("jp.co.welrirel.android.messaging",
                "jp.co.welrirel.android.messaging.composer.service.HeadlessSmsSendService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(headless);
        IntentFilter filter = new IntentFilter("android.intent.action.RESPOND_VIA_MESSAGE");
        filter.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addIntentFilterForService(headless, filter);
    }

    /**
     * Returns the first RESPOND_VIA_MESSAGE intent among all services the app started, or null if
     * there is none yet; the call-state test polls it.
     */
    private Intent smsStarted() {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if ("android.intent.action.RESPOND_VIA_MESSAGE".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void quickReply() throws Exception {
        // The call is set up with "ja", and the replies are checked against Japanese strings,
        // while the device locale stays English, as checked after the click.
        PassnowIncomingShowActivity screen = IncomingScreenTest.show(
                IncomingScreenTest.peerCalls(IncomingScreenTest.call("Taro", 1, "ja"))).get();
        screen.findViewById(R.id.incoming_quick).performClick();
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // A separate Japanese-locale context resolves the expected strings without touching the
        // app's own configuration.
        Configuration japanese = new Configuration(app.getResources().getConfiguration());
        japanese.setLocale(Locale.JAPANESE);
        Context ja = app.createConfigurationContext(japanese);
        String[] expected = new String[REPLIES.length];
        // shown is sized from the adapter, so a count that differs from REPLIES fails in
        // assertArrayEquals rather than with an index error.
        String[] shown = new String[list.getAdapter().getCount()];
        for (int i = 0; i < REPLIES.length; i++) {
            expected[i] = ja.getString(REPLIES[i]);
        }
        for (int i = 0; i < shown.length; i++) {
            shown[i] = (String) list.getAdapter().getItem(i);
        }
        assertArrayEquals(expected, shown);
        // The 30 s timeout leaves the screen open while the replies are shown.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(screen.isFinishing());

        // Position 2 is the third reply; picking it closes the screen at once.
        list.performItemClick(null, 2, 2);
        assertTrue(screen.isFinishing());
        // Resolving the Japanese strings must not have switched the default locale.
        assertEquals("en", Locale.getDefault().getLanguage());
        // The app then dials the peer with the chosen reply, and the peer answers with result 0.
        SendSmsReqEntry sent = peerSendsSms(0);
        assertEquals(NUMBER, sent.phoneNumber);
        assertEquals(expected[2], sent.smsBody);
        // The success toast comes from the app's English resources, with the number filled in.
        assertEquals(app.getString(ResourceIds.SMS_SENT, NUMBER), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsNotSentByThePeerShowsTheNumber() throws Exception {
        // startSms goes straight to the service without the screen, and a result of 2 from the
        // peer yields the failure toast that names the number.
        new PassnowServiceController(app).startSms(NUMBER, "text");
        peerSendsSms(2);
        assertEquals(app.getString(ResourceIds.SMS_SEND_FAILED, NUMBER), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peerSideSendsTheSmsAndAnswers() throws Exception {
        // With no messaging service registered, the app answers 2.
        assertEquals(2, peerAsksSms().mResult);

        // Once a service is registered, the same request gets 0, and the app starts that service
        // with an smsto: URI and the text as EXTRA_TEXT.
        installMessaging();
        SendSmsResEntry sent = peerAsksSms();
        assertEquals(0, sent.mResult);
        assertEquals(NUMBER, sent.phoneNumber);
        Intent sms = smsStarted();
        assertEquals("smsto:" + NUMBER, sms.getDataString());
        assertEquals("text", sms.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("jp.co.welrirel.android.messaging", sms.getComponent().getPackageName());
    }

    @Test
    public void smsAskedDuringACallStartsWhenTheCallEnds() throws Exception {
        installMessaging();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the phone off-hook, the app still answers 0 but starts no SMS yet.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0, peerAsksSms().mResult);
        assertNull(smsStarted());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The idle phone-state broadcast makes the app start the queued SMS. This happens
        // asynchronously, so the loop polls every 20 ms until PairedPeer.WAIT ms have passed.
        IncomingCallTest.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (smsStarted() == null) {
            assertTrue("the queued SMS did not start", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
