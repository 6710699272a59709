/*
 * Stand-in for the native library passnowbarcode, which is not published. It implements
 * BluetoothPairingQrcodeView.jniCreateQrcode with Debian's libqrencode: the data is encoded as a QR code,
 * drawn into 118 x 118 pixels with a white quiet zone, and written in the layout QrcodeGenerateTask reads:
 * 118 rows of 15 bytes, a first byte whose bits 5..0 are pixels 0..5, then 14 bytes of 8 pixels (most
 * significant bit first) from pixel 6 on. A set bit is white, a clear bit is a dark module.
 */
#include <jni.h>
#include <string.h>
#include <qrencode.h>

#define SIZE 118
#define ROW_BYTES 15

static void set_white(unsigned char *out, int x, int y) {
    unsigned char *row = out + y * ROW_BYTES;
    if (x < 6) {
        row[0] |= (unsigned char) (1 << (5 - x));
    } else {
        int b = 1 + (x - 6) / 8;
        row[b] |= (unsigned char) (1 << (7 - (x - 6) % 8));
    }
}

JNIEXPORT jboolean JNICALL
Java_jp_co_welrirel_android_passnow_qrcode_BluetoothPairingQrcodeView_jniCreateQrcode(
        JNIEnv *env, jobject self, jbyteArray data, jlong dataSize, jbyteArray output, jlong outputSize) {
    if (data == NULL || output == NULL || outputSize < SIZE * ROW_BYTES
            || dataSize <= 0 || dataSize > (*env)->GetArrayLength(env, data)) {
        return JNI_FALSE;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    QRcode *code = QRcode_encodeData((int) dataSize, (const unsigned char *) in, 0, QR_ECLEVEL_M);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (code == NULL) {
        return JNI_FALSE;
    }
    int width = code->width;
    int scale = SIZE / (width + 8);
    if (scale < 1) {
        QRcode_free(code);
        return JNI_FALSE;
    }
    int offset = (SIZE - width * scale) / 2;
    unsigned char out[SIZE * ROW_BYTES];
    memset(out, 0, sizeof(out));
    for (int y = 0; y < SIZE; y++) {
        for (int x = 0; x < SIZE; x++) {
            int mx = (x - offset) / scale, my = (y - offset) / scale;
            int inside = x >= offset && y >= offset && mx < width && my < width;
            if (!inside || !(code->data[my * width + mx] & 1)) {
                set_white(out, x, y);
            }
        }
    }
    QRcode_free(code);
    (*env)->SetByteArrayRegion(env, output, 0, SIZE * ROW_BYTES, (const jbyte *) out);
    return JNI_TRUE;
}
