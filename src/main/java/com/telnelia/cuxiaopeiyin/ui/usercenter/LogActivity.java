/*
 * Shows a log screen whose rows share the debug log or the main log to WeChat, or delete both log
 * files. Both share rows pass a path from LogPaths and a file name to shareLogFile. That method
 * stops if the file is missing, then chooses a route by Android version: an explicit send intent
 * carrying a FileProvider content URI on Android 11 and later, or a WeChat SDK file message on
 * older releases.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.LogPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;

/** 本地日志页面。 */
public class LogActivity extends BaseActivity {

    /** 返回上一页。 */
    private void onBackClicked(View view) {
        finish();
    }

    private void sendDebugLog(View view) {
        shareLogFile(LogPaths.debugLogPath, "debug.txt");
    }

    /**
     * Each file is deleted only if it exists. The toast is shown even when neither file existed,
     * so it confirms the request rather than an actual removal.
     */
    private void clearLogs(View view) {
        if (FileUtils.exists(LogPaths.debugLogPath)) {
            FileUtils.delete(LogPaths.debugLogPath);
        }
        if (FileUtils.exists(LogPaths.logFilePath)) {
            FileUtils.delete(LogPaths.logFilePath);
        }
        ToastUtils.show(this, "日志已清除!");
    }

    /**
     * A missing file returns early with a toast, so neither share route runs. The title is used
     * only by the SDK route.
     */
    private void shareLogFile(String filePath, String title) {
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtils.show(this, "文件不存在");
            return;
        }
        // The authority is the package name plus ".fileprovider". It must match a FileProvider
        // declared for this app whose paths cover the log location, or getUriForFile throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType("text/plain"); //设置分享文件格式
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //设置分享到微信
            intent.setPackage("com.tencent.mm");
            // The explicit component goes straight to WeChat's share screen, so no chooser
            // appears. If that activity is absent, startActivity throws ActivityNotFoundException.
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
            startActivity(intent);
        } else {
            // Older releases give the SDK the raw file path instead of a URI. The app is
            // registered before the request is sent.
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            api.registerApp("YOUR_WECHAT_APP_ID");
            WXFileObject fileObject = new WXFileObject();
            fileObject.setFilePath(filePath);
            WXMediaMessage msg = new WXMediaMessage();
            msg.description = "日志";
            msg.mediaObject = fileObject;
            msg.mediaTagName = "日志";
            msg.title = title;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is "file" followed by the current milliseconds, which keeps each
            // request distinct. WXSceneSession sends the file to a chat.
            req.transaction = "file" + System.currentTimeMillis();
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;
            api.sendReq(req);
        }
    }

    private void shareLog(View view) {
        shareLogFile(LogPaths.logFilePath, "log.txt");
    }

    @Override
    protected void initViews() {
        applyImmersionView(findViewById(R.id.m_root_ll));
        ((TextView) findViewById(R.id.m_title_tv)).setText("日志");
        findViewById(R.id.m_back_iv).setOnClickListener(this::onBackClicked);
        // The debug row shares the debug log, while the log row shares the main log.
        findViewById(R.id.m_al_log_ll).setOnClickListener(this::sendDebugLog);
        findViewById(R.id.m_log_ll).setOnClickListener(this::shareLog);
        findViewById(R.id.m_clear_ll).setOnClickListener(this::clearLogs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_log;
    }
}
