/*
 * Builds the pairing QR bitmap off the UI thread. It waits for Bluetooth to be enabled, reads the
 * adapter name or address, appends the pairing code byte and passes the bytes to the view's native
 * encoder. The packed result bits become a 118-by-118 black-and-white bitmap written into the
 * view's qrBitmap, and onPostExecute invalidates the anchor view so that onDraw draws it.
 */
package jp.co.welrirel.android.passnow.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import jp.co.welrirel.android.passnow.util.AppLog;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

public class QrcodeGenerateTask extends AsyncTask {
	final BluetoothPairingQrcodeView view;

    private View anchorView;

	public QrcodeGenerateTask(BluetoothPairingQrcodeView qrcodeView, View anchorView) {
		super();
		this.view = qrcodeView;
        this.anchorView = anchorView;
	}

	private Drawable generateQrcode(Void... params) {
		AppLog.info("BluetoothPairingQrcodeView -- doInBackground() start");
		String myAddress = null;
		if (view.bluetoothAdapter != null) {
			// Polls every 100 ms with no timeout, so while Bluetooth stays off the background
			// thread does not finish.
			while (view.bluetoothAdapter.isEnabled() == false) {
				AppLog.info("BluetoothPairingQrcodeView sleep start");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppLog.info("BluetoothPairingQrcodeView sleep end");
			}
			// On Marshmallow or later the adapter name is encoded instead of the hardware address.
			if (ThumbnailGrid.isMarshmallowOrLater()) {
				myAddress = view.bluetoothAdapter.getName();
			} else{
				myAddress = view.bluetoothAdapter.getAddress();
			}
		}
		if (myAddress != null) {
			view.deviceIdBytes = myAddress.getBytes();
		} else {
			// No address was read: no code is made, and the view draws its error text.
			return new BitmapDrawable(anchorView.getResources(), view.qrBitmap);
		}
		// The cast keeps only the low 8 bits, so a pairingCode of 0 adds the single byte 0 after
		// the address bytes.
		byte[] pairingCodes = { (byte) view.pairingCode };
		byte[] addrData = new byte[pairingCodes.length + view.deviceIdBytes.length];
		System.arraycopy(view.deviceIdBytes, 0, addrData, 0, view.deviceIdBytes.length);
		System.arraycopy(pairingCodes, 0, addrData, view.deviceIdBytes.length, pairingCodes.length);
		view.qrcodeBits = new byte[13924]; // 118 * 118
		int[] pixels = new int[27848]; // 118 * 118 * 2 = 27848
		int pixelIndex = 0;
		if (view.jniCreateQrcode(addrData, addrData.length, view.qrcodeBits, view.qrcodeBits.length) == true) {
			// 各行は 6 ビットの先頭バイトと 8 ビットのバイト 14 個で構成される
			for (int i = 0; i < 118 * 15; i++) {
				// Byte 0 of each 15-byte row holds 6 bits, so a row gives 6 + 14 × 8 = 118 pixels
				// and 118 rows fill 13924 pixels, half of the pixels array. Bits are placed most
				// significant first, with a set bit drawn white.
				if (i % 15 > 0) {
					for (int j = 0; j < 8; j++) {
						if (((view.qrcodeBits[i] >> j) & 1) == 1) {
							pixels[pixelIndex + 7 - j] = Color.WHITE;
						} else {
							pixels[pixelIndex + 7 - j] = Color.BLACK;
						}
					}
					pixelIndex += 8;
				} else {
					for (int j = 0; j < 6; j++) {
						if (((view.qrcodeBits[i] >> j) & 1) == 1) {
							pixels[pixelIndex + 5 - j] = Color.WHITE;
						} else {
							pixels[pixelIndex + 5 - j] = Color.BLACK;
						}
					}
					pixelIndex += 6;
				}
			}
			view.qrBitmap = Bitmap.createBitmap(pixels, 118, 118, Bitmap.Config.ARGB_8888);
		}
		AppLog.info("BluetoothPairingQrcodeView -- doInBackground() end  myAddress=" + myAddress);
		return new BitmapDrawable(anchorView.getResources(), view.qrBitmap);
	}

	/**
	 * View の再描画を要求する
	 *
	 * @param bgDrawable 生成した Drawable
	 */
    protected void refreshView(Drawable bgDrawable) {
		AppLog.info("BluetoothPairingQrcodeView -- onPostExecute() start");
		anchorView.invalidate();
		AppLog.info("BluetoothPairingQrcodeView -- onPostExecute() end");
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The cast holds because execute is called with a Void array, which arrives here as
        // params.
        return generateQrcode((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        refreshView((Drawable)result);
    }
}
