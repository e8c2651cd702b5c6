/*
 * Sends a recorded work out of the app. exportFile runs a storage check, writes the work's audio
 * as an MP3 into the export directory, reports through its callback, and then calls setExportType
 * to route the file to a target. The targets are a dialog showing the storage location, QQ,
 * WeChat, the USB-readable folder and the system share chooser, and each one is reached through
 * checkStorageAccess first. The instance holds one context and one WorkRecord that every step
 * shares, so setWorkData must come before setExportType, which dispatches at once. getInstance
 * hands out one shared object and swaps in the newest context on each call.
 */
package com.telnelia.cuxiaopeiyin.data.export;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.audio.ffmpeg.AudioCommands;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.data.export.ExportTask.ExportType;
import com.telnelia.cuxiaopeiyin.ui.exportshare.ExportActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;

public class ShareExporter {

    /**
     * Runs once a storage check has passed.
     */
    public interface SuccessListener {
        void onSuccess();
    }

    /**
     * Result of exportFile: the work with its export path, or a failure telling whether an
     * earlier export file of the work is still there.
     */
    public interface ExportCallback {
        /**
         * This nested type has the same name as the package's ExportCallback, and inside this
         * class the name resolves to it, so exportFile takes this two-method form.
         */
        void onExportSuccess(WorkRecord work);

        void onExportFailed(boolean isCache);
    }

    /**
     * Replaced by getInstance, exportWithCoins and exportFile, and used for every dialog and
     * startActivity call, so the latest caller's context shows the UI.
     */
    private Context context;
    /**
     * The work every target reads: its file name, size, paths and title. It is null until
     * setWorkData runs.
     */
    private WorkRecord workData;

    /**
     * The single shared object handed out by getInstance.
     */
    private static ShareExporter instance;

    /**
     * The target most recently chosen, which dispatchExport switches on.
     */
    private ExportType exportType;

    public ShareExporter(Context context) {
        this.context = context;
    }

    private void exportToWeChat() {
        // Without WeChat the fixed WeChat screen below can't be started: say so, as the pay screens do.
        if (!WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true).isWXAppInstalled()) {
            ToastUtils.show(context, "请先安装微信");
            return;
        }
        // From Android N on, the file is passed as a FileProvider content URI under the app's own
        // authority. Below N, the WeChat SDK takes a plain file path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(Environment.getExternalStorageDirectory()
                    + "/cuxiaopeiyin/works/" + workData.getFileName());
            Intent intent = new Intent("android.intent.action.SEND");
            Uri fileUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType("file/*");
            // Starting an activity from a context that may not be an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.tencent.mm");
            // Naming the package and the component sends the intent straight to WeChat's share
            // screen instead of a chooser.
            intent.setComponent(new ComponentName("com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareImgUI"));
            context.startActivity(intent);
        } else {
            // Older systems share the file through the WeChat SDK
            final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
            api.registerApp("YOUR_WECHAT_APP_ID");
            WXFileObject fileObj = new WXFileObject();
            fileObj.setFilePath(Environment.getExternalStorageDirectory()
                    + "/cuxiaopeiyin/works/" + workData.getFileName());
            WXMediaMessage msg = new WXMediaMessage();
            msg.description = workData.getFileName();
            msg.mediaObject = fileObj;
            msg.mediaTagName = workData.getFileName();
            msg.title = workData.getFileName();
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The timestamp makes each request's transaction string distinct.
            req.transaction = "file" + System.currentTimeMillis();
            // WXSceneSession delivers the file into a chat instead of Moments or favorites.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;
            boolean success = api.sendReq(req);
            // When sendReq returns false, a dialog offers to open the export help page in a
            // browser, and its close button does nothing.
            if (!success) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                dlg.setTitle("微信导出失败");
                dlg.setMessage("导出文件大于10M，需要直接从微信应用里面导出，是否查看导出教程?");
                dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse("http://help.example/app/android/help/zh_hans/export_help.html?app=texttospeech");
                        intent.setData(content_url);
                        context.startActivity(intent);
                    }
                });
                dlg.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                dlg.show();
            }
        }
    }

    private void exportToQQ() {
        // Any exception here is only logged, such as ActivityNotFoundException when QQ is absent
        // or IllegalArgumentException from FileProvider for a path outside its roots.
        try {
            File file = new File(Environment.getExternalStorageDirectory()
                    + "/cuxiaopeiyin/works/" + workData.getFileName());
            Intent intent = new Intent("android.intent.action.SEND");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", file);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            } else {
                Uri fileUri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }
            intent.setType("text/html");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants QQ read access to the content URI. Without it QQ cannot open the file on
            // Android N and later.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage("com.tencent.mobileqq");
            intent.setComponent(new ComponentName("com.tencent.mobileqq",
                    "com.tencent.mobileqq.activity.JumpActivity"));
            context.startActivity(intent);
        } catch (Exception e) {
            // 发送失败
            Log.e("ExportLrcDataManage", "Sent to qq exception: " + e.getMessage());
        }
    }

    private void shareAudio() {
        File file = new File(AppPaths.getExportDir() + workData.getFileName());
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooserIntent = Intent.createChooser(intent, "分享到:");
        context.startActivity(chooserIntent);
    }

    /**
     * The folder a computer reads over USB is the export folder: a work whose export file is not
     * there yet is copied in, as the player's link export does.
     */
    private void exportToUStorage() {
        // The copy's result is not reported back. A work already exported is left as it is.
        if (!FileUtils.exists(workData.outputFile)) {
            copyToExportDir();
        }
    }

    /**
     * The method is synchronized, so concurrent first calls still create only one instance. Each
     * later call keeps the object and its workData but replaces its context.
     */
    public static synchronized ShareExporter getInstance(Context context) {
        if (instance == null) {
            instance = new ShareExporter(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    private void requestAccess(final SuccessListener listener) {
        // Only delegates, so every target passes the same space and quota check.
        checkStorageAccess(listener);
    }

    private void dispatchExport() {
        // Every case runs its target only after the storage check passes. Other ExportType values
        // do nothing, and a null exportType makes the enum switch throw NullPointerException.
        switch (exportType) {
            case ExportCardType:
                requestAccess(new SuccessListener() {
                    @Override
                    public void onSuccess() {
                        exportToSdCard();
                    }
                });
                break;
            case ExportToQQ:
                requestAccess(new SuccessListener() {
                    @Override
                    public void onSuccess() {
                        exportToQQ();
                    }
                });
                break;
            case ExportToWX:
                requestAccess(new SuccessListener() {
                    @Override
                    public void onSuccess() {
                        exportToWeChat();
                    }
                });
                break;
            case ExportToUStorage:
                requestAccess(new SuccessListener() {
                    @Override
                    public void onSuccess() {
                        exportToUStorage();
                    }
                });
                break;
            case ExportToOther:
                requestAccess(new SuccessListener() {
                    @Override
                    public void onSuccess() {
                        shareAudio();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void exportToSdCard() {
        // On this path the storage check runs a second time, after dispatchExport's own check.
        // Only then does it show the file's location as 存储卡/cuxiaopeiyin/works/<fileName>.
        checkStorageAccess(new SuccessListener() {
            @Override
            public void onSuccess() {
                ConfirmDialog.showConfirm(context, null, "文件位置", String.format("存储卡/%s/works/%s", "cuxiaopeiyin", workData.getFileName()));
            }
        });
    }

    // Proceeds if either storage check passes, otherwise tells the user saving is not possible
    private void checkStorageAccess(SuccessListener listener) {
        // The listener runs synchronously on the calling thread, at most once. When both checks
        // fail it never runs, and the user only sees the message.
        if(FileUtils.checkSpace(workData.getSize())){
            listener.onSuccess();
        }else if(FileUtils.checkQuota(workData.path, workData.getSize())){
            listener.onSuccess();
        }else{
            ConfirmDialog.showMessage(context, null, "无法存储，请联系客服解决。");
        }
    }

    public void setExportType(ExportType exportType) {
        this.exportType = exportType;
        // Setting the type starts the export immediately, so workData must already be set.
        dispatchExport();
    }

    public void setWorkData(WorkRecord workData) {
        this.workData = workData;
    }

    /**
     * A work whose export file was just written: shows where it is stored.
     */
    public void start(WorkRecord work) {
        setWorkData(work);
        // ExportCardType checks storage and then shows where the file is stored.
        setExportType(ExportType.ExportCardType);
    }

    /**
     * Exports the work through the export screen, which keeps the coin/VIP payment gate.
     */
    public void exportWithCoins(WorkRecord work, Context context) {
        this.context = context;
        setWorkData(work);
        // The activity receives the work directly. workData is stored as well, so later calls to
        // setExportType act on this work.
        ExportActivity.startExport(context, work);
    }

    /**
     * Copies the work's audio into the export directory (copyToExportDir), then routes it to
     * exportType. from names the calling screen.
     */
    public void exportFile(final Context context, String from, final ExportType exportType, final ExportCallback callback) {
        this.context = context;
        // exportFile never sets workData itself. It acts on the work set earlier through
        // setWorkData, start or exportWithCoins, and the check uses that work's size.
        checkStorageAccess(new SuccessListener() {
            @Override
            public void onSuccess() {
                if (!copyToExportDir()) {
                    Log.e("ExportLrcDataManage", "export failed: " + workData.path + " (" + from + ")");
                    // copyToExportDir changes no field on failure, so this flag reflects an
                    // earlier export's outputFile.
                    callback.onExportFailed(FileUtils.exists(workData.outputFile));
                    return;
                }
                // The callback sees workData with outputFile, exportPath and fileName already
                // updated. Dispatch follows and runs the storage check again.
                callback.onExportSuccess(workData);
                setExportType(exportType);
            }
        });
    }

    /**
     * Writes the work's audio as it plays (its mix, else its path) into the export directory as an
     * MP3 named after its title: a .mykj work decoded, a recording (.pcm) encoded by ffmpeg, which
     * runs at once without a callback.
     */
    private boolean copyToExportDir() {
        // The source is chosen in order playPath, then path, then cachePath. cachePath is taken
        // without a check here, and its existence is tested below.
        String source = FileUtils.exists(workData.playPath) ? workData.playPath
                : FileUtils.exists(workData.path) ? workData.path : workData.cachePath;
        // An empty or null title becomes a millisecond timestamp, such as 1234567890123.mp3. Two
        // works with the same title map to the same target name.
        String name = FileUtils.sanitize(workData.title == null || workData.title.isEmpty()
                ? String.valueOf(System.currentTimeMillis()) : workData.title) + ".mp3";
        String target = AppPaths.getExportDir() + name;
        boolean done = FileUtils.exists(source);
        if (done && source.endsWith(".pcm")) {
            // Deleting the old target first means the existence test below reflects only the file
            // that ffmpeg writes now.
            FileUtils.delete(target);
            AudioCommands.extractAudio(source, target, "mp3", null);
            done = FileUtils.exists(target);
        } else if (done) {
            // Any other source is copied under the .mp3 name whatever its format.
            done = source.endsWith(".mykj") ? AudioConverter.convert(source, target) : FileUtils.copyFile(source, target);
        }
        // Only a successful write updates the three fields that shareAudio and the export targets
        // read.
        if (done) {
            workData.outputFile = target;
            workData.exportPath = target;
            workData.fileName = name;
        }
        return done;
    }
}
