/*
 * Checks the pairing QR code on the main activity. With Bluetooth off, no bitmap appears. Once
 * Bluetooth is on, a bitmap is built in the background, and ZXing decodes it to the adapter's name
 * followed by a zero byte. A device without Bluetooth support gets no bitmap. The test reads the
 * view's private qrBitmap field and polls it, since the code is filled in asynchronously.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

import jp.co.welrirel.android.passnow.qrcode.BluetoothPairingQrcodeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PairingQrCodeTest {

    /**
     * Shared cleanup from ScreenTestSupport runs after each test.
     */
    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    /**
     * Reads the private qrBitmap field by reflection; it stays null until the view has built a
     * code, which is how the test tells whether a code exists at all.
     */
    private static Bitmap bitmap(View view) {
        return ReflectionHelpers.getField(view, "qrBitmap");
    }

    @Test
    public void pairingQrCodeWaitsForBluetoothThenDecodesToTheAdapterName() throws Exception {
        BluetoothAdapter.getDefaultAdapter().setName("Pixel-Test");
        ScreenTestSupport.bluetooth(false);
        PassNowActivity activity = Robolectric.buildActivity(PassNowActivity.class).setup().get();
        idle();
        View view = activity.findViewById(R.id.image_qr_code);
        // The fixed pause gives any background build time to run, so the null check below means no
        // code was made while Bluetooth was off, not that one was still being made.
        Thread.sleep(300);
        assertNull(bitmap(view));

        ScreenTestSupport.bluetooth(true);
        // Polls for up to 5 s, in 20 ms steps, for the code to appear once Bluetooth is on.
        long deadline = System.currentTimeMillis() + 5000;
        while (bitmap(view) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Bitmap qr = bitmap(view);
        assertNotNull(qr);
        // The bitmap is copied row by row into a 118 by 118 array (stride 118), and the decoder's
        // luminance source is given the same size.
        int[] pixels = new int[118 * 118];
        qr.getPixels(pixels, 0, 118, 0, 0, 118, 118);
        Result result = new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(118, 118, pixels))));
        // The adapter's name, then the pairing byte 0.
        assertEquals("Pixel-Test\0", result.getText());
        // BYTE_SEGMENTS holds the raw bytes of each byte-mode segment, so comparing the first one
        // with the ASCII bytes checks the encoded bytes themselves and not only the decoded text.
        @SuppressWarnings("unchecked")
        List<byte[]> bytes = (List<byte[]>) result.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
        assertArrayEquals("Pixel-Test\0".getBytes("US-ASCII"), bytes.get(0));
        // Each row's first six pixels come from its lead byte: the quiet zone is white from the edge.
        assertEquals(Color.WHITE, pixels[0]);
        assertEquals(Color.WHITE, pixels[1]);

        // A device without Bluetooth has no address to show: the view gets no code.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // AsyncTasks now run on the calling thread, so the view built next finishes its background
        // step before the null check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertNull(bitmap(new BluetoothPairingQrcodeView(activity, null)));
        // Support is switched back on so that later tests again see a device with Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }
}
