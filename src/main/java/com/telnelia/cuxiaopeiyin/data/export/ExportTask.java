/*
 * Exports a work: after a storage check, on the UI thread, the work's audio (a .mykj work is
 * decoded first) is written as an MP3 (or an MP4) into the export directory by Mp3ExportTask, with its LRC
 * beside it in the default mode; then SaveTask saves the work (exported, output path) and posts
 * "export" on the refresh tag, and the file goes to ShareExporter for the chosen target. A work
 * whose export file is still there is only saved again (RetryTask). fetch asks the server for an
 * export's status, where "2" means done.
 */
package com.telnelia.cuxiaopeiyin.data.export;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hwangjr.rxbus.RxBus;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.ToastUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.data.config.ExportConfig;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.export.task.Mp3ExportTask;
import com.telnelia.cuxiaopeiyin.export.task.RetryTask;
import com.telnelia.cuxiaopeiyin.export.task.SaveTask;

import java.io.File;

/**
 * 导出任务
 */
public class ExportTask {

    /**
     * 导出目标
     */
    public enum ExportType {
        ExportCardType, ExportToQQ, ExportToWX, ExportToUStorage, ExportToOther
    }

    /**
     * Result of one export stage.
     */
    public interface ExportCallback {
        void onError(String error);

        void onSuccess();
    }

    /**
     * Gateway command of the export status query; the reply's state "2" means the export is done.
     */
    private static final String CMD_EXPORT_STATUS = "exportStatus";

    public Context context;
    public Dialog progressDialog;
    public WorkRecord songInfo;
    private ExportType exportType;
    private int mode = ExportConfig.defaultMode;
    /**
     * What the file is written as: "mp3", or "mp4" for the export screen's MP4 choice.
     */
    public String format = "mp3";
    private String sourcePath;

    public ExportTask(Context context) {
        this.context = context;
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("正在导出...");
        dialog.setCancelable(false);
        this.progressDialog = dialog;
    }

    public void setWorkData(WorkRecord songInfo) {
        this.songInfo = songInfo;
    }

    /**
     * Exports the work at path; the task's context must be an Activity.
     */
    public void export(final ExportType exportType, final String path) {
        checkStorage(new ShareExporter.SuccessListener() {
            /**
             * After the storage check passes, this runs the export on the UI thread. The task's context
             * must be an Activity.
             */
            @Override
            public void onSuccess() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Exports the captured type and path using the default export mode.
                        performExport(exportType, path, ExportConfig.defaultMode);
                    }
                });
            }
        });
    }

    /**
     * Like export(type, path), but the UI thread is that of the given context.
     */
    public void export(final Context context, final ExportType exportType, final String path) {
        checkStorage(new ShareExporter.SuccessListener() {
            /**
             * This casts the context passed to the constructor, not the task's. It throws
             * ClassCastException unless that context is an Activity.
             */
            @Override
            public void onSuccess() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread and exports the captured type and path in the default mode.
                        performExport(exportType, path, ExportConfig.defaultMode);
                    }
                });
            }
        });
    }

    // Proceeds if either storage check passes, otherwise tells the user saving is not possible
    private void checkStorage(ShareExporter.SuccessListener listener) {
        long size = songInfo == null ? 0 : songInfo.getSize();
        if (FileUtils.checkSpace(size) || FileUtils.checkQuota(AppPaths.getExportDir(), size)) {
            listener.onSuccess();
        } else {
            ConfirmDialog.showMessage(context, null, "无法存储，请联系客服解决。");
        }
    }

    public void performExport(ExportType exportType, String path, int mode) {
        if (songInfo == null) {
            songInfo = new WorkRecord();
        }
        if (path != null && !path.isEmpty()) {
            songInfo.path = path;
        }
        this.exportType = exportType;
        this.mode = mode;
        this.sourcePath = null;
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog.show();
        }
        // Exported before and the file is still there: only saved and refreshed again.
        if (songInfo.exported && FileUtils.exists(songInfo.outputFile) && songInfo.outputFile.endsWith(format)) {
            new RetryTask(this, songInfo.outputFile, new File(songInfo.outputFile).getName()).start();
            return;
        }
        Mp3ExportTask mp3Stage = new Mp3ExportTask(this, new ExportCallback() {
            @Override
            public void onError(String error) {
                Logger.e("export failed: " + error);
                dismissProgress();
                ToastUtils.show(context, "导出失败，请重试");
            }

            @Override
            public void onSuccess() {
            }
        });
        // The base stage: the work must have audio to export.
        String source = getSourcePath();
        if (source == null || !FileUtils.exists(source)) {
            mp3Stage.onError("-2");
        } else {
            mp3Stage.onSuccess();
        }
    }

    /**
     * The work's audio as it plays, as a plain file: its mix (playPath, as the players pick it),
     * else its path, else its mix or speech file; a .mykj file is decoded into the temp directory
     * first.
     */
    public String getSourcePath() {
        if (sourcePath != null) {
            return sourcePath;
        }
        String path = FileUtils.exists(songInfo.playPath) ? songInfo.playPath : songInfo.path;
        if (!FileUtils.exists(path)) {
            path = FileUtils.exists(songInfo.mixPath) ? songInfo.mixPath : songInfo.ttsPath;
        }
        if (path != null && path.endsWith(".mykj")) {
            String plain = AppPaths.getTempDir() + "export_source.mp3";
            if (AudioConverter.convert(path, plain)) {
                path = plain;
            }
        }
        sourcePath = path;
        return path;
    }

    /**
     * The MP3 is at path under the file name name: the LRC is put beside it (default mode), and
     * SaveTask saves and refreshes.
     */
    public void continueExport(ExportCallback callback, String name, String path) {
        songInfo.outputName = name;
        if (mode == ExportConfig.MODE_MP3 && FileUtils.exists(songInfo.lrcPath)) {
            String base = path.endsWith("." + format) ? path.substring(0, path.length() - 4) : path;
            FileUtils.copyFile(songInfo.lrcPath, base + ".lrc");
        }
        new SaveTask(this, name, path).start();
        callback.onSuccess();
    }

    /**
     * Marks the work exported at outputPath, saves it, closes the progress dialog, posts "export" on
     * tag and hands the file to ShareExporter for the chosen target.
     */
    public void saveAndRefresh(String fileName, String outputPath, String tag) {
        songInfo.exported = true;
        songInfo.outputFile = outputPath;
        songInfo.exportPath = outputPath;
        songInfo.fileName = fileName;
        WorkRepository.getInstance(context).update(songInfo);
        dismissProgress();
        RxBus.get().post(tag, new BusEvent("export"));
        if (exportType != null) {
            ShareExporter exporter = ShareExporter.getInstance(context);
            exporter.setWorkData(songInfo);
            exporter.setExportType(exportType);
        }
    }

    private void dismissProgress() {
        if (progressDialog.isShowing() && !(context instanceof Activity && ((Activity) context).isDestroyed())) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks for the state of the export (its task id); callback.onSuccess gets the state, "2" when
     * done.
     */
    public void fetch(String id, final ResultCallback callback) {
        JsonObject param = new JsonObject();
        param.addProperty("taskid", id == null ? "" : id);
        AuthHelper.request(context, CMD_EXPORT_STATUS, param.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                String status = result;
                try {
                    JsonObject json = new JsonParser().parse(result).getAsJsonObject();
                    if (json.has("state")) {
                        status = json.get("state").getAsString();
                    }
                } catch (RuntimeException e) {
                    // a bare status
                }
                callback.onSuccess(status);
            }

            @Override
            public void onFailed(String message) {
                callback.onFailed(message);
            }

            @Override
            public void onFailed(String code, String message) {
                callback.onFailed(code, message);
            }
        });
    }
}
