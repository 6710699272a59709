/*
 * Checks three rules the connection code rests on. The first is what
 * ConnectionFunctionManager.conflictJudge answers for a new request, given the functions already
 * registered. The second is how VersionChecker reads, compares and formats six-digit and dotted
 * versions. The third is that MessageReader rebuilds MessageWriter output delivered in arbitrary
 * pieces. Each test builds its own table, checker or codec on the Robolectric application.
 */
package jp.co.welrirel.android.passnow.conn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.MessageReader;
import jp.co.welrirel.android.passnow.protocol.MessageWriter;
import jp.co.welrirel.android.passnow.protocol.ReceiveResult;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ContentResponse;
import jp.co.welrirel.android.passnow.util.VersionChecker;
import jp.co.welrirel.android.passnow.util.VersionResult;

/** The rules the connection jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Extras of an incoming-call event: a status and a retry count, the two values the call rules
     * below turn on.
     */
    static Bundle incoming(int status, int retry) {
        Bundle b = new Bundle();
        b.putInt("passnow_incoming_status", status);
        b.putInt("passnow_incoming_retrycount", retry);
        return b;
    }

    /**
     * Extras of a notification event. Only the package name of the parcelled item is set, since it
     * alone separates the dialer from other apps below.
     */
    static Bundle notify(String pkg) {
        NotifyItemData item = new NotifyItemData();
        item.setPackageName(pkg);
        Bundle b = new Bundle();
        b.putParcelable("passnow_notify_itemdata", item);
        return b;
    }

    @Test
    public void conflictJudgementQueuesDropsOrRejects() {
        ConnectionFunctionManager table = new ConnectionFunctionManager();
        // An empty table lets any request through with 0.
        assertEquals(0, table.conflictJudge(new Bundle(), 3));

        // While a call is forwarded: its end is queued (up to 10 retries), a second ring dropped,
        // a dialer notification queued and any other notification rejected.
        table.setNewFunction(4, 1, true);
        // A retry count of 9 still queues (4); at 10 the same event is dropped (5).
        assertEquals(4, table.conflictJudge(incoming(0, 9), 4));
        assertEquals(5, table.conflictJudge(incoming(0, 10), 4));
        assertEquals(5, table.conflictJudge(incoming(1, 0), 4));
        assertEquals(4, table.conflictJudge(notify("com.android.dialer"), 5));
        assertEquals(1, table.conflictJudge(notify("com.example.mail"), 5));

        // A Wi-Fi session in use rejects a dial with the error shown; bookmarks always are.
        table.clearFunction(4);
        table.setNewFunction(13, 2, true);
        assertEquals(2, table.conflictJudge(new Bundle(), 3));
        // The incoming call that was dropped under function 4 passes (0) under function 13 alone,
        // so that drop belongs to function 4.
        assertEquals(0, table.conflictJudge(incoming(1, 0), 4));
        assertEquals(2, table.conflictJudge(new Bundle(), 21));

        // Adding function 15 beside 13 turns that same call into a rejection (1).
        table.setNewFunction(15, 1, true);
        assertEquals(1, table.conflictJudge(incoming(1, 0), 4));
    }

    @Test
    public void versionComparisonAcrossDottedAndSixDigitForms() {
        // This build is versionCode 20546, stored as "020546": major 2.
        VersionChecker checker = new VersionChecker(RuntimeEnvironment.getApplication());
        // 2.9.0 differs from 2.5.46 in minor and patch yet counts as SAME_VERSION.
        assertEquals(VersionResult.SAME_VERSION, checker.compareVersion("020546"));
        assertEquals(VersionResult.SAME_VERSION, checker.compareVersion("2.9.0"));
        // A higher peer major (3) gives PAIRDEVICE_UPPER, a lower one (1) gives MYDEVICE_UPPER,
        // and a null peer version counts as lower.
        assertEquals(VersionResult.PAIRDEVICE_UPPER, checker.compareVersion("030000"));
        assertEquals(VersionResult.MYDEVICE_UPPER, checker.compareVersion("1.9.9"));
        assertEquals(VersionResult.MYDEVICE_UPPER, checker.compareVersion(null));

        // Dotted parts pack as major*10000 + minor*100 + patch: 2*10000 + 5*100 + 46 = 20546,
        // equal to the six-digit form. A two-part string gives 0.
        assertEquals(20546, checker.toVersionNumber("2.5.46"));
        assertEquals(20546, checker.toVersionNumber("020546"));
        assertEquals(0, checker.toVersionNumber("2.5"));
        // formatVersion converts only the six-digit form back to dotted; a dotted input gives
        // null.
        assertEquals("2.5.46", checker.formatVersion("020546"));
        assertNull(checker.formatVersion("2.5.46"));
    }

    @Test
    public void codecFramesJsonAndBinaryPartsSplitAcrossReads() throws Exception {
        MessageWriter writer = new MessageWriter(RuntimeEnvironment.getApplication());
        ContentResponse content = new ContentResponse(0, true);
        content.targetItem = "写真.jpg";
        // ISO-8859-1 maps each char to one byte, so the 24-byte payload holds NUL, a colon, a
        // marker-like run and 0xff. All of them must come back unchanged.
        byte[] data = ("\0\1:MESSAGE_DATA_TERM___" + "\u00ff").getBytes("ISO-8859-1");
        content.setContent(data);
        byte[] first = writer.encode(content);
        byte[] second = writer.encode(new CommStartMessage(1, 0));
        // A line break between the two messages is passed over.
        byte[] stream = Arrays.copyOf(first, first.length + 2 + second.length);
        stream[first.length] = '\r';
        stream[first.length + 1] = '\n';
        System.arraycopy(second, 0, stream, first.length + 2, second.length);

        MessageReader reader = new MessageReader(RuntimeEnvironment.getApplication());
        // The first two reads end inside the first message and the third ends five bytes before it
        // closes. The fourth completes it and runs into the second message, and the last completes
        // the stream.
        int[] cuts = {0, 50, 140, first.length - 5, first.length + 30, stream.length};
        for (int i = 0; i + 1 < cuts.length; i++) {
            byte[] chunk = Arrays.copyOfRange(stream, cuts[i], cuts[i + 1]);
            // The reader keeps partial bytes across calls; the second argument is the count of
            // valid bytes in the array.
            ReceiveResult result = reader.analyzeReceiveData(chunk, chunk.length);
            if (i < 2) {
                assertEquals(ReceiveResult.MORE_RECIEVE, result);
                assertFalse(reader.hasMessages());
            }
        }
        ContentResponse got = (ContentResponse) reader.nextMessage();
        assertEquals("写真.jpg", got.targetItem);
        assertArrayEquals(data, got.getContent());
        assertEquals(1, ((CommStartMessage) reader.nextMessage()).settingState);
        assertNull(reader.nextMessage());

        // A block larger than the 10 KB read buffer holds just the bytes asked for.
        byte[] file = new byte[25000];
        new Random(3).nextBytes(file);
        File path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "block.bin");
        Files.write(path.toPath(), file);
        // The last two arguments are offset and length: 15000 bytes from 5000, ending at 20000, as
        // the expected range shows.
        content.encodeSeparateData(path.getPath(), 5000, 15000);
        assertArrayEquals(Arrays.copyOfRange(file, 5000, 20000), content.getContent());
    }
}
