/*
 * Robolectric tests in which PassnowConnectionService exchanges a file or a link for viewing with
 * a scripted peer (PairedPeer) over simulated Bluetooth. Setup pairs the app, starts the listening
 * service, clears FileProvider's root cache, reports 4096 free blocks, writes a 25000-byte source
 * file and sets SDK_INT to 28. In incoming cases the peer dials the listening service. In outgoing
 * cases the service is started with a command intent and the peer accepts the app's connection.
 * Every exchange ends in awaitEnd, which waits until ConnectionFunctionManager holds no function,
 * closes the links and drains the main looper; only then does the test check broadcasts, started
 * activities, toasts and the stored files.
 */
package jp.co.welrirel.android.passnow.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.PairedPeer;
import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.ActivityRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ActivityResponseMessage;
import jp.co.welrirel.android.passnow.protocol.entry.BOOKMARK_REQEntry;
import jp.co.welrirel.android.passnow.protocol.entry.BOOKMARK_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectRequest;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommSendInfoEntry;

/**
 * A file or a link sent to view on the paired device, both ways. The app runs paired and listening
 * as on an Android 9 phone; the peer plays the other phone's side of the exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesAndLinksTest {
    private static final String URL = "https://example.com/page";
    /**
     * The progress broadcast's action; it also serves as the prefix of its result extra's key.
     */
    private static final String PROGRESS = "android.intent.action.passnow.transfer.file";
    private static final String COMPLETE = "jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE";
    private PassnowApplication app;
    private File storage;
    private PassnowConnectionService service;
    /** A file of three Bluetooth blocks: 10240 + 10240 + 4520 bytes. */
    private File source;
    /**
     * The bytes run a to z and then repeat ('a' + i % 26, so index 27 is 'b'), which lets a
     * shifted or dropped block show as a mismatch.
     */
    private byte[] content = new byte[25000];

    @Before
    public void startPairedAsAndroid9() throws Exception {
        app = (PassnowApplication) RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pairing comes before the service starts; runStartedServices returns the service that
        // tests dial in peerSendsFile and peerSendsLink.
        PairedPeer.pairApp(app);
        new PassnowServiceController(app).startConnectService(false);
        service = PairedPeer.runStartedServices();
        // FileProvider keeps the roots it resolved in a static cache; each test has new storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        storage = Environment.getExternalStorageDirectory();
        // 4096 blocks of 4 KB is 16,777,216 bytes, enough for every test here;
        // receiveFileWithoutFreeSpaceAnswersNoSpace lowers it to 1000 blocks, 4,096,000 bytes, and
        // the app refuses the same 25000-byte file at that level.
        freeSpace(4096);
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) ('a' + i % 26);
        }
        source = new File(app.getFilesDir(), "note.txt");
        Files.write(source.toPath(), content);
        // SDK_INT is set last, after the service has started; all later code that reads it, on any
        // thread, sees 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    @After
    public void restoreSdk() {
        // The field is static, so it is set back to 35 after each test rather than left at 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Free blocks of 4 KB on the external storage, as StatFs reports them. */
    private void freeSpace(int blocks) {
        ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
    }

    /**
     * Builds an explicit intent to the service; the tests pair action 1000 with function 7 to send
     * a file, and use 21 for both to send a link.
     */
    private Intent command(int action, int function) {
        return new Intent().setClassName(app, PassnowConnectionService.class.getName())
                .putExtra("connectAction", action).putExtra("execFunction", function);
    }

    /**
     * The path and type extras can be overwritten afterwards, because putExtra with the same key
     * replaces the value, as peerSendsFile does.
     */
    private Intent sendFile() {
        return command(1000, 7).putExtra("passnow_send_filepath", source.getPath())
                .putExtra("passnow_send_mimetype", "text/plain");
    }

    /** Waits until the app has ended every function, drops the links and runs the main looper. */
    private void awaitEnd(PairedPeer... links) throws Exception {
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (ConnectionFunctionManager.getInstance().getFunctionMapSize() != 0
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        for (PairedPeer link : links) {
            link.close();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the session thread waits for the peer's next message. */
    private static void awaitSessionReading() throws InterruptedException {
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (System.currentTimeMillis() < deadline) {
            Thread thread = ConnectionFunctionManager.getInstance().getContinuousThreadFromFunction(12);
            for (StackTraceElement frame : thread != null ? thread.getStackTrace() : new StackTraceElement[0]) {
                if (frame.getClassName().equals("java.io.PipedInputStream")) {
                    return;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no session reads");
    }

    /**
     * Keeps only the app's recorded broadcasts that have this action, in the order they were sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent lastProgress() {
        // Throws IndexOutOfBoundsException if no progress broadcast was sent.
        List<Intent> progress = broadcasts(PROGRESS);
        return progress.get(progress.size() - 1);
    }

    /**
     * The peer sends the file as its app does: SEND_COMM_SENDINFO (1000 for 7) on a first link,
     * which it drops after its pause, then the blocks on a second link. Returns the app's answers.
     */
    private List<ActivityResponseMessage> peerSendsFile(File file, String mimeType) throws Exception {
        // The info is built from the same extras that an outgoing send uses, so the blocks carry
        // this file's path and type.
        ConnectionInfo info = ConnectionInfoFactory.createInfoFromBundle(null, sendFile()
                .putExtra("passnow_send_filepath", file.getPath())
                .putExtra("passnow_send_mimetype", mimeType).getExtras(), 1000, 7);
        PairedPeer first = PairedPeer.dialListeningService(service);
        first.expect(MessageType.CONN_COMM_START);
        first.send(new SendCommSendInfoEntry(app, info));
        first.expect(MessageType.SEND_COMM_OK);
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        // The first link is kept open until the app reports status 3 for function 7, or WAIT
        // passes, before it is dropped.
        while (ConnectionFunctionManager.getInstance().getStatusFromFunction(7) != 3
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        first.close();

        PairedPeer second = PairedPeer.dialListeningService(service);
        second.expect(MessageType.CONN_COMM_START);
        info.syncModeWithRealFunction();
        List<ActivityResponseMessage> answers = new ArrayList<ActivityResponseMessage>();
        ActivityResponseMessage answer = null;
        do {
            // Each request starts at the offset the last answer reported and asks for 10240 bytes;
            // for 25000 bytes the offsets go 0, 10240, 20480, and the third answer is 25000 with
            // reachLast.
            second.send(new ActivityRequestMessage(app, info, answer == null ? 0 : answer.offset, 10 * 1024));
            answer = second.expect(MessageType.CONN_RESPONS_ACTVIEW);
            answers.add(answer);
        } while (answer.result == 0 && !answer.reachLast);
        awaitEnd(second);
        return answers;
    }

    /** The peer takes the blocks the app sends, answering each as its app does, until the last. */
    private int peerReceivesBlocks(PairedPeer peer, int answerResult) throws Exception {
        int blocks = 0;
        ActivityRequestMessage block;
        do {
            block = peer.expectBlock(MessageType.CONN_REQUEST_ACTVIEW);
            blocks++;
            ActivityResponseMessage answer = new ActivityResponseMessage(null,
                    block.offset + block.blockSize, block.isReachLast());
            answer.result = answerResult;
            peer.send(answer);
        } while (!block.isReachLast() && answerResult == 0);
        return blocks;
    }

    /** The peer's copy of what it received, where its reader keeps the blocks. */
    private byte[] peerCopy() throws Exception {
        return Files.readAllBytes(new File(storage, "passnow/cache_contents").toPath());
    }

    /** The peer listens and answers the app's SEND_COMM_SENDINFO with SEND_COMM_OK. */
    private PairedPeer peerAcceptsSendInfo() throws Exception {
        PairedPeer first = PairedPeer.acceptOutgoingConnection();
        // A phone makes a new socket for each link; Robolectric keeps one until reset.
        ShadowBluetoothDevice.reset();
        first.send(new CommStartMessage(1, 0));
        // Returns the first link still open; the caller closes it in awaitEnd with the block link.
        first.answerSendInfo(7);
        return first;
    }

    /** The peer sends the link as its app does and returns the app's answer. */
    private BOOKMARK_RESEntry peerSendsLink() throws Exception {
        PairedPeer peer = PairedPeer.dialListeningService(service);
        peer.expect(MessageType.CONN_COMM_START);
        // The message is built with function 0, though the command intent names 21.
        peer.send(new BOOKMARK_REQEntry(ConnectionInfoFactory.createInfoFromBundle(null,
                command(21, 21).putExtra("passnow_send_url", URL).getExtras(), 21, 0)));
        BOOKMARK_RESEntry answer = peer.expect(MessageType.BOOKMARK_RES);
        awaitEnd(peer);
        return answer;
    }

    @Test
    public void receiveFileToView() throws Exception {
        List<ActivityResponseMessage> answers = peerSendsFile(source, "text/plain");

        // 25000 bytes arrive in three 10240-byte requests, so there are three answers and the last
        // one carries reachLast.
        assertEquals(3, answers.size());
        assertEquals(10240, answers.get(0).offset);
        assertEquals(25000, answers.get(2).offset);
        assertTrue(answers.get(2).reachLast);
        File saved = new File(storage, "passnow/note.txt");
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        // The saved file is handed to the media scanner, and the viewer gets it through a
        // FileProvider content URI, not a file path.
        assertEquals(saved.getPath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://jp.co.welrirel.android.passnow.fileprovider/passnow/note.txt",
                view.getDataString());
        assertEquals(app.getString(R.string.FILE_RECEIVED, "/passnow/note.txt"),
                ShadowToast.getTextOfLatestToast());
        Intent progress = lastProgress();
        // The last progress broadcast carries result 0, and both the file size and the received
        // size are 25000.
        assertEquals(0, progress.getIntExtra(PROGRESS + ".ACTION_PROGRESS_RESULT", -1));
        assertEquals(25000, progress.getLongExtra("BUNDLE_KEY_SELECT_FILE_SIZE", 0));
        assertEquals(25000, progress.getLongExtra("BUNDLE_KEY_SELECT_GET_FILE_SIZE", 0));
    }

    @Test
    public void receivedImageGoesToPictures() throws Exception {
        // A 1x1 PNG.
        File image = new File(app.getFilesDir(), "dot.png");
        Files.write(image.toPath(), java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAA"
                + "fFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        // The whole image fits in the first 10240-byte request, so one answer is enough.
        assertEquals(1, peerSendsFile(image, "image/png").size());

        // An image is stored under Pictures/passnow, and its URI uses the provider's pictures root
        // instead of passnow.
        assertTrue(new File(storage, "Pictures/passnow/dot.png").exists());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("content://jp.co.welrirel.android.passnow.fileprovider/pictures/dot.png", view.getDataString());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void sameFileAgainIsOpenedWithoutBeingSentAgain() throws Exception {
        peerSendsFile(source, "text/plain");
        // Takes the first send's viewer intent off the queue, so the next read returns the second
        // send's.
        shadowOf(app).getNextStartedActivity();
        int toasts = ShadowToast.shownToastCount();

        List<ActivityResponseMessage> answers = peerSendsFile(source, "text/plain");
        // The second send is answered at once with offset 25000 and reachLast; no toast is shown
        // and no second copy such as a renamed note file appears.
        assertEquals(1, answers.size());
        assertEquals(25000, answers.get(0).offset);
        assertTrue(answers.get(0).reachLast);
        assertEquals("text/plain", shadowOf(app).getNextStartedActivity().getType());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(1, new File(storage, "passnow").list((dir, name) -> name.startsWith("note")).length);
    }

    @Test
    public void receiveFileWithoutFreeSpaceAnswersNoSpace() throws Exception {
        freeSpace(1000);
        List<ActivityResponseMessage> answers = peerSendsFile(source, "text/plain");

        assertEquals(1, answers.size());
        // -3 is the no-space answer; the app also broadcasts ACTION_LIMIT_STORAGE and starts no
        // viewer.
        assertEquals(-3, answers.get(0).result);
        assertEquals(1, broadcasts("jp.co.welrirel.android.passnow.ACTION_LIMIT_STORAGE").size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendFileToView() throws Exception {
        app.startService(sendFile());
        PairedPeer.runStartedServices();
        PairedPeer first = peerAcceptsSendInfo();
        // The info link stays open while the app opens a second link for the blocks.
        PairedPeer second = PairedPeer.acceptOutgoingConnection();
        second.send(new CommStartMessage(1, 0));

        assertEquals(3, peerReceivesBlocks(second, 0));
        awaitEnd(first, second);
        // The peer's cache file holds exactly the source bytes.
        assertArrayEquals(content, peerCopy());
        assertEquals(25000, lastProgress().getLongExtra("BUNDLE_KEY_SELECT_GET_FILE_SIZE", 0));
        assertEquals(1, broadcasts(COMPLETE).size());

        // A file shared from the downloads provider by its path is named by that path.
        ConnectionInfo shared = ConnectionInfoFactory.createInfoFromBundle(null, sendFile().putExtra("passnow_send_filepath",
                "content://com.android.providers.downloads.documents/document/" + Uri.encode("raw:" + source.getPath()))
                .getExtras(), 1000, 7);
        assertEquals("note.txt", new ActivityRequestMessage(app, shared, 0, 10240).fileName);
    }

    @Test
    public void sendFileOverOpenSession() throws Exception {
        // A ConnectRequest answered with CCONNECT_RES opens a session; the file command then
        // reuses it rather than dialing a new link.
        PairedPeer peer = PairedPeer.dialListeningService(service);
        peer.expect(MessageType.CONN_COMM_START);
        peer.send(new ConnectRequest());
        peer.expect(MessageType.CCONNECT_RES);
        awaitSessionReading();

        // The service writes the first block as it takes the command (1011 on the session),
        // so the peer reads on its own thread meanwhile.
        app.startService(sendFile());
        FutureTask<Integer> peerSide = new FutureTask<Integer>(() -> peerReceivesBlocks(peer, 0));
        new Thread(peerSide).start();
        PairedPeer.runStartedServices();

        // The wait is bounded by WAIT, so a peer that never sees its last block fails the test
        // instead of hanging it.
        assertEquals(3, (int) peerSide.get(PairedPeer.WAIT, TimeUnit.MILLISECONDS));
        awaitEnd(peer);
        assertArrayEquals(content, peerCopy());
        assertEquals(1, broadcasts(COMPLETE).size());
    }

    @Test
    public void receiveLinkToView() throws Exception {
        BOOKMARK_RESEntry answer = peerSendsLink();

        // The answer echoes the URL with result 0; the link opens in a viewer and one
        // SCREENLOCK_UNLOCK broadcast goes out.
        assertEquals(0, answer.getResult());
        assertEquals(URL, answer.getUrl());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URL, view.getDataString());
        assertEquals(1, broadcasts("jp.co.welrirel.android.passnow.SCREENLOCK_UNLOCK").size());
    }

    @Test
    public void linkWaitsForUnlockAndIsRefusedDuringCall() throws Exception {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // While the keyguard is locked, the peer still gets result 0, but no viewer starts and no
        // unlock broadcast is sent.
        assertEquals(0, peerSendsLink().getResult());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(broadcasts("jp.co.welrirel.android.passnow.SCREENLOCK_UNLOCK").isEmpty());
        // The held link opens once the user unlocks and the main looper runs.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, shadowOf(app).getNextStartedActivity().getDataString());

        // During an off-hook call the link is refused with -1 and no URL, and no pending intent 0
        // is kept for later.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        BOOKMARK_RESEntry refused = peerSendsLink();
        assertEquals(-1, refused.getResult());
        assertNull(refused.getUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(app.getPendingIntent(0));
    }

    @Test
    public void sendLinkToView() throws Exception {
        app.startService(command(21, 21).putExtra("passnow_send_url", URL));
        PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        peer.send(new CommStartMessage(1, 0));
        BOOKMARK_REQEntry request = peer.expect(MessageType.BOOKMARK_REQ);
        assertEquals(URL, request.getUrl());
        // Echoing the URL back is the peer's acceptance; the app then broadcasts COMPLETE once and
        // shows no toast.
        peer.send(new BOOKMARK_RESEntry(request.getUrl()));

        awaitEnd(peer);
        assertEquals(1, broadcasts(COMPLETE).size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalsEndTheSendsWithAnError() throws Exception {
        app.startService(command(21, 21).putExtra("passnow_send_url", URL));
        PairedPeer.runStartedServices();
        PairedPeer link = PairedPeer.acceptOutgoingConnection();
        link.send(new CommStartMessage(1, 0));
        link.expect(MessageType.BOOKMARK_REQ);
        // A response with a null URL is a refusal, and the app shows ERROR_DEFAULT.
        link.send(new BOOKMARK_RESEntry(null));
        awaitEnd(link);
        assertEquals(app.getString(R.string.ERROR_DEFAULT), ShadowToast.getTextOfLatestToast());

        // The peer answers the first block of a file with an error: no further block goes out.
        app.startService(sendFile());
        PairedPeer.runStartedServices();
        PairedPeer first = peerAcceptsSendInfo();
        PairedPeer second = PairedPeer.acceptOutgoingConnection();
        second.send(new CommStartMessage(1, 0));
        // Answering the first block with -1 stops the send after one block, and the last progress
        // broadcast carries -1.
        assertEquals(1, peerReceivesBlocks(second, -1));
        awaitEnd(first, second);
        assertEquals(-1, lastProgress().getIntExtra(PROGRESS + ".ACTION_PROGRESS_RESULT", 0));
    }
}
