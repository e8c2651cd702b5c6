/*
 * Fetches the user's invite URL through gateway command 1053 and, on its own, draws any text as a
 * QR code bitmap. generate reads the reply's "url" field and hands it to the caller's
 * ResultCallback. toBitmap is synchronous and calls its BitmapCallback before it returns. The URL
 * from generate can be passed to toBitmap. The only state kept is the context used for the
 * request.
 */
package com.telnelia.cuxiaopeiyin.data.MusicApi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;

/**
 * The user's invite link (1053, GetInviteInfo) and its QR code picture.
 */
public class QrCodeGenerator {
    private final Context context;

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);

        void onFailed(String error);
    }

    public QrCodeGenerator(Context context) {
        this.context = context;
    }

    /**
     * onSuccess gets the invite URL.
     */
    public void generate(final ResultCallback callback) {
        AuthHelper.request(context, "1053", "", new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // url starts empty, so a reply that cannot be parsed and a reply without "url"
                // both end in the same failure branch.
                String url = "";
                try {
                    // Malformed JSON, a reply that is not an object, or a null "url" each throw a
                    // RuntimeException, which leaves url empty.
                    JsonObject data = new JsonParser().parse(result).getAsJsonObject();
                    url = data.has("url") ? data.get("url").getAsString() : "";
                } catch (RuntimeException ignored) {
                }
                // An empty "url" string is treated the same as a missing one.
                if (url.isEmpty()) {
                    callback.onFailed("邀请链接获取失败");
                } else {
                    callback.onSuccess(url);
                }
            }

            @Override
            public void onFailed(String msg) {
                // Both failure forms pass through unchanged, and the two-argument form keeps the
                // server's code.
                callback.onFailed(msg);
            }

            @Override
            public void onFailed(String code, String msg) {
                callback.onFailed(code, msg);
            }
        });
    }

    /**
     * Draws the QR code of the text, 600 px square, black on white.
     */
    public void toBitmap(String text, BitmapCallback callback) {
        try {
            // Text that is empty, or too long for a QR code, throws, and the catch below reports
            // it as a failure.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
            // The size is read back from the matrix instead of being assumed to be 600.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row: for a 600-wide matrix, x=3, y=2 lands at index
                    // 2*600+3=1203, and a set module becomes black.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the rows in pixels are packed with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            callback.onBitmap(bitmap);
        } catch (WriterException | RuntimeException e) {
            // The exception detail is dropped, and the caller always gets this fixed message.
            callback.onFailed("二维码生成失败");
        }
    }
}
