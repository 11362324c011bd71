/*
 * Renders text as a square QR code bitmap of size pixels per side, with black modules on white,
 * using ZXing's encoder.
 */
package ru.selvilor.app;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QrCode {
    private QrCode() { }
    public static Bitmap bitmap(String text, int size) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Sets one pixel at a time from the encoder's matrix. size must be positive, because
        // createBitmap rejects zero.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        return b;
    }
}
