/*
 * Checks the invite QR screen end to end. After a login it waits until the image view holds a
 * bitmap and decodes that bitmap with ZXing's QRCodeReader. It compares the decoded text with the
 * invite URL the backend builds for the user, then checks that a ShareDialog opened and that the
 * commission line ends in a percentage.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.dialog.ShareDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class QrCodeActivity2Test extends AppTestBase {

    @Test
    public void drawsTheInviteUrlAsQrCodeThenOffersSharing() throws Exception {
        FeedBackTypeActivityTest.login();
        QrCodeActivity2 activity = Robolectric.buildActivity(QrCodeActivity2.class).setup().get();
        ImageView qr = activity.findViewById(R.id.m_qr_iv);
        // Polls until the drawable is a BitmapDrawable, because the cast below would fail on any
        // other drawable, including the placeholder shown before the code is drawn.
        waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);

        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // RGBLuminanceSource takes packed ARGB ints, so getPixels copies the whole bitmap row by
        // row with a stride equal to its width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The backend gives every new user a usercode equal to its userid, so UserInfo.userId
        // matches the code query in the invite URL.
        assertEquals(server.baseUrl() + "/page/invite?code=" + UserInfo.userId, text);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        String rate = ((TextView) activity.findViewById(R.id.tier_one_commission_rate_tv)).getText().toString();
        assertTrue(rate, rate.matches(".*\\d+%的佣金"));
    }
}
