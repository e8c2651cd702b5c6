/*
 * Shows a QR code screen. It fetches a QR URL, renders it to a bitmap, places the bitmap in the
 * image view, then captures the root layout as a picture and offers a share dialog. initViews
 * binds the views, builds the commission text from remote config, makes sure the QR directory
 * exists, and only then starts generation. The `shared` flag is set only in the capture listener
 * and gates the share button: before a capture completes, pressing it shows a toast and closes the
 * screen. onDestroy deletes the temporary QR file and dismisses and clears the loading dialog.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.data.MusicApi.QrCodeGenerator;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.ShareDialog;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;

import java.io.File;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

public class QrCodeActivity2 extends BaseActivity implements View.OnClickListener{

    ImageView shareButton;
    ImageView qrImageView;
    ImageView backButton;
    ConstraintLayout rootLayout;
    private TextView commissionRateView;

    AlertDialog loadingDialog4;
    /**
     * Computed when the activity object is constructed; onDestroy deletes the file at this path.
     */
    String qrFilePath = AppPaths.getTempQrPath();
    /**
     * Becomes true only inside the capture listener in shareScreenshot; onClick reads it to decide
     * between reopening the share dialog and closing.
     */
    boolean shared = false;

    /**
     * Runs in two asynchronous steps: fetch a URL, then render it to a bitmap. On success the
     * loading dialog stays up until the root layout is clicked. The bitmap failure path does not
     * dismiss it.
     */
    private void generateQrCode(){
        loadingDialog4 = ConfirmDialog.show(this,"生成二维码中，请稍候");
        QrCodeGenerator generator = new QrCodeGenerator(this);
        generator.generate(new ResultCallback() {
            @Override
            public void onSuccess(String url) {
                generator.toBitmap(url, new QrCodeGenerator.BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bitmap) {
                        // The bitmap callback may arrive off the main thread, so the view update
                        // is posted to the UI thread. shareScreenshot runs after setImageBitmap so
                        // that the captured layout can include the new code.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                qrImageView.setImageBitmap(bitmap);
                                shareScreenshot();
                            }
                        });
                    }

                    @Override
                    public void onFailed(String error) {
                        ToastUtils.show(error);
                    }
                });
            }

            @Override
            public void onFailed(String tag) {
                // After the interface's default handling, onQrUrlFailed dismisses the loading
                // dialog.
                ResultCallback.super.onFailed(tag);
                onQrUrlFailed();
            }

            @Override
            public void onFailed(String tag, String msg) {
                ResultCallback.super.onFailed(tag, msg);
            }
        });
    }

    private void onQrUrlFailed(){
        // The dialog is dismissed on the UI thread. The isShowing check skips a dialog that is
        // already gone.
        runOnUiThread(() -> {
            if(loadingDialog4!=null && loadingDialog4.isShowing()){
                loadingDialog4.dismiss();
            }
        });
    }
    private void shareScreenshot(){
        try {
            CommonUtils.saveViewPicture(rootLayout, this, new OnItemClickListener() {
                // Used as a method reference for the share dialog's cancel listener, so cancelling
                // that dialog closes the whole screen.
                private void onCancel(View view){
                    finish();
                }
                @Override
                public void onItemClick(int position) {
                    if(loadingDialog4!=null && loadingDialog4.isShowing()){
                        loadingDialog4.dismiss();
                    }

                    shared = true;

                    ShareDialog shareDialog = new ShareDialog(QrCodeActivity2.this);
                    // With cancelable off, back and outside taps do not close the dialog, so the
                    // cancel listener is the route that ends the screen.
                    shareDialog.setCancelable(false);
                    shareDialog.setCancelListener(this::onCancel);
                    shareDialog.show();
                }
            });
        }catch (Exception e) {
            ToastUtils.show(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.m_back_iv:
                finish();
                break;
            case R.id.m_share_iv:
                if(shared){
                    ShareDialog shareDialog = new ShareDialog(QrCodeActivity2.this);
                    shareDialog.show();
                }else{
                    ToastUtils.show(this, "分享失败");
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // File.delete returns false when the file is absent, and that result is ignored here.
        new File(qrFilePath).delete();
        if(loadingDialog4!=null){
            if(loadingDialog4.isShowing()){
                loadingDialog4.dismiss();
            }
            // Nulling the field makes later null checks treat the dialog as gone.
            loadingDialog4 = null;
        }
    }

    @Override
    protected void initViews() {
        getIntent().getStringExtra("qrcode");
        qrImageView = findViewById(R.id.m_qr_iv);
        backButton = findViewById(R.id.m_back_iv);
        rootLayout = findViewById(R.id.layout);
        shareButton = findViewById(R.id.m_share_iv);
        commissionRateView = findViewById(R.id.tier_one_commission_rate_tv);

        applyDefaultImmersion();

        String rateConfig = RemoteConfig.getInstance(this).getRateConfig();
        // Entries are separated by ';' and only index 0 is used. For example, "0.3;0.1" yields
        // "0.3", and a string with no ';' yields itself as index 0.
        String[] rateConfigArr = rateConfig.split(";");
        String description = getString(R.string.lower_commission_rate);
        description = String.format(description, CommonUtils.formatRate(rateConfigArr[0], "100", 0));

        ForegroundColorSpan tipSpan = new ForegroundColorSpan(getColor(R.color.red_f4423f));
        SpannableStringBuilder tipStringBuilder = new SpannableStringBuilder(description);
        // Colours the last three characters of the formatted text. With a 20-character description
        // the span covers 17 to 20. Text shorter than three characters would make setSpan throw.
        tipStringBuilder.setSpan(tipSpan,description.length()-3, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionRateView.setMovementMethod(LinkMovementMethod.getInstance());
        commissionRateView.setText(tipStringBuilder);


        // mkdirs also creates missing parent directories; its boolean result is ignored.
        File dir = new File(AppPaths.getQrDir());
        if (!dir.exists()){
            dir.mkdirs();
        }
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Called last because the generation callbacks use qrImageView and rootLayout, which must
        // already be bound.
        generateQrCode();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode2;
    }
}
