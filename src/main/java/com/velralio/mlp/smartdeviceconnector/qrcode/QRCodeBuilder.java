/*
 * Turns a URL plus a byte payload into a square black-and-white bitmap using ZXing, so the result
 * can be shown as a scannable code. Any encoding failure is logged and returned as null instead of
 * being thrown.
 */
package com.velralio.mlp.smartdeviceconnector.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import timber.log.Timber;

/**
 * QRコードを作成するクラス
 */
public class QRCodeBuilder {

    /**
     * Makes a size x size QR code of the URL followed by the data in URL-safe Base64 without
     * wrapping.
     *
     * @return the code, or null when it can't be encoded
     */
    public static Bitmap createQRCode(String url, byte[] data, int size) {
        Timber.v("createQRCode(String, byte[], int) - start");

        Bitmap bitmap = null;
        try {
            // URL-safe Base64 keeps '+' and '/' out of the appended text, and NO_WRAP drops line
            // breaks, so the payload sits in the URL as one token.
            String contents = url + Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size);

            // Pixels are stored row by row, so a module's index is y * size + x, while matrix.get
            // takes x first. For size 3, the module at x=2, y=1 lands at index 5.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            Timber.e(e, "createQRCode(String, byte[], int) - error");
        }

        Timber.v("createQRCode(String, byte[], int) - end");
        return bitmap;
    }
}
