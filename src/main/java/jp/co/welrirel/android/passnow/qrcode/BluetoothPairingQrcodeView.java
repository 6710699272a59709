/*
 * Custom view that shows a pairing QR code. At construction it reads its size resources, takes the
 * default Bluetooth adapter and starts a QrcodeGenerateTask, which fills qrBitmap in the
 * background. onDraw then scales the bitmap's source rectangle into the target square, or draws
 * error text while qrBitmap is still null.
 */
package jp.co.welrirel.android.passnow.qrcode;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.util.AppLog;

/**
 * 2次元コード表示用
 * 
 */
public class BluetoothPairingQrcodeView extends View {
	Bitmap qrBitmap = null;

	byte[] qrcodeBits;
	byte[] deviceIdBytes;

	private int textX = 0;
	private int textY = 0;

	private Paint paint;
	private Rect sourceRect;
	private Rect targetRect;

	BluetoothAdapter bluetoothAdapter;

	/**
	 * Overwritten with 0 by initialize before the task reads it.
	 */
	int pairingCode = -1;

	public BluetoothPairingQrcodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, 0);
	}

	/*
	 * 描画領域を設定し、2次元コードの生成を開始する.
	 */
	private void initialize(Context context, int pairingCode) {
		int margin = context.getResources().getDimensionPixelSize(R.dimen.qr_qrcode_margin);
		int qrcodeSize = context.getResources().getDimensionPixelSize(R.dimen.qr_qrcode_size);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		paint = new Paint();
		// Crops the 118-pixel bitmap by the margin, taking 2 or 4 extra pixels off some edges; for
		// example, margin 4 gives left 4, top 6, right 110 and bottom 112.
		sourceRect = new Rect(margin, margin + 2, 118 - margin - 4,
				118 - margin - 2);
		targetRect = new Rect(textX, textY, textX + qrcodeSize, textY + qrcodeSize);
		this.pairingCode = pairingCode;
		new QrcodeGenerateTask(this, this).execute(new Void[0]);
	}

	public native boolean jniCreateQrcode(byte[] data, long dataSize, byte[] output, long qrcodesize);

	@Override
	protected void onDraw(Canvas canvas) {
		AppLog.info("BluetoothPairingQrcodeView -- onDraw()  mBitmap=" + qrBitmap);
		paint.setAntiAlias(true);
		if (qrBitmap != null) {
			canvas.drawBitmap(qrBitmap, sourceRect, targetRect, paint);
		} else {
			canvas.drawText("QR Code ERROR", textX, textY, paint);
		}
	}
}
