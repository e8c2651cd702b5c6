/*
 * Runs after the base export stage succeeds: it picks an .mp3 file name (.mp4 in the task's MP4
 * format), makes sure the export directory exists, and extracts audio from the export task's source
 * into that directory in that format. When
 * extraction reports back, it hands the name and path to exportTask.continueExport. Errors from
 * the earlier stage go straight to the wrapped callback. If starting extraction throws, it logs
 * the event, reports "-1", closes the progress dialog and shows a rename hint. All state is read
 * from exportTask, whose context must be an Activity.
 */
package com.telnelia.cuxiaopeiyin.export.task;

import android.app.Activity;
import android.content.Intent;

import com.arthenica.mobileffmpeg.Config;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.dialog.AnalyticsHelper;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.audio.ffmpeg.AudioCommands;
import com.telnelia.cuxiaopeiyin.base.listener.OnItemClickListener;
import com.telnelia.cuxiaopeiyin.api.user.MusicController;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AddGroupActivity;
import com.telnelia.cuxiaopeiyin.data.export.ExportTask;
import com.hwangjr.rxbus.RxBus;

import java.io.File;
import java.io.IOException;

public class Mp3ExportTask implements ExportTask.ExportCallback {
    final ExportTask exportTask;
   final ExportTask.ExportCallback callback;

    public Mp3ExportTask(ExportTask exportTask, ExportTask.ExportCallback callback) {
        this.exportTask = exportTask;
        this.callback = callback;
    }


    @Override
    public void onError(String error) {
        callback.onError(error);
    }

    @Override
    public void onSuccess() {

        // Captured here so the fallback copy below can reuse the original source.
        File sourceFile = new File(exportTask.getSourcePath());

        // Default name, used only when songInfo has neither outputName nor a non-empty name.
        String fileName = String.format("%s.mp3", FileUtils.getOutputName());
        if (exportTask.songInfo.outputName != null) {
            // Fixes names that end in "mp3" without the dot, e.g. "songmp3" becomes "song" +
            // ".mp3" = "song.mp3". Any other outputName, such as "song.mp3" or "song.wav", is used
            // unchanged.
            if (!exportTask.songInfo.outputName.endsWith(".mp3") && exportTask.songInfo.outputName.endsWith("mp3")) {
                fileName = exportTask.songInfo.outputName.substring(0, exportTask.songInfo.outputName.length() - 3) + ".mp3";
            } else {
                fileName = exportTask.songInfo.outputName;
            }
        } else {
            if (exportTask.songInfo.title != null && !exportTask.songInfo.title.isEmpty()) {
                fileName = String.format("%s.mp3", exportTask.songInfo.title);
            } else {
                // Stores the generated default back into songInfo.outputName.
                exportTask.songInfo.outputName = fileName;
            }
        }

        // Each export takes the same name with its own format's extension.
        fileName = fileName.replaceAll("\\.mp[34]$", "." + exportTask.format);

        String outDir = AppPaths.getExportDir();
        File parentDir = new File(outDir);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        // Joined without a separator, so this relies on getExportDir ending with one.
        String outputPath = outDir + fileName;
        // fileName is reassigned above, so the anonymous callback needs this final copy to capture
        // it.
        final String exportName = fileName;
        try {
            AudioCommands.extractAudio(exportTask.getSourcePath(), outputPath, exportTask.format, new AudioCommands.AudioCallback() {
                // Progress updates are ignored.
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onComplete(int result, String msg) {
                    try {
                        // Zero continues with the extracted file. Any other result copies the
                        // source unchanged to outputPath first, so continueExport still finds a
                        // file there. If that copy throws, the stack trace is printed and "-1" is
                        // reported to the callback instead of calling continueExport.
                        if (result == Config.RETURN_CODE_SUCCESS) {
                            exportTask.continueExport(callback, exportName, outputPath);
                        } else {
                            FileUtils.copyFile(sourceFile, new File(outputPath));
                            exportTask.continueExport(callback, exportName, outputPath);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onError("-1");
                    }
                }
            });

        } catch (Exception e) {
            EventTracker.logEvent(exportTask.context, "export_error", "exception= " + e.getMessage() + ";;;" + e.getCause());
            callback.onError("-1");

            // Dismisses only a visible dialog whose Activity is still alive, since dismissing
            // after the window is gone fails.
            if (exportTask.progressDialog.isShowing() && !((Activity) exportTask.context).isDestroyed()) {
                exportTask.progressDialog.dismiss();
            }

            CommonUtils.showRenameHint((Activity) exportTask.context, "可能由于文件名不合规导致文件导出失败,请点击重命名,反复失败请联系客服", "联系客服", "重命名", new OnItemClickListener() {
                @Override
                public void onItemClick(int item) {
                    // Item 0 opens AddGroupActivity. Any other item renames and reopens the
                    // confirm dialog.
                    if (item == 0) {
                        exportTask.context.startActivity(new Intent(exportTask.context, AddGroupActivity.class));
                    } else {
                        // The "" + prefix makes this a String even if getGroupName returns null,
                        // which would give "null".
                        exportTask.songInfo.title = "" + FileUtils.getGroupName(exportTask.songInfo.groupId);
                        ConfirmDialog.showRename(exportTask.context, exportTask.songInfo, new ConfirmDialog.RenameListener() {
                            @Override
                            public void onFileNameEntered(String fileName) {
                                AnalyticsHelper.trackEvent(this, fileName);
                            }

                            @Override
                            public void onExportConfirmed() {
                                // After confirmation, the song is handed to MusicController and
                                // two "refresh" events, tagged "export" and "export2", are posted
                                // on RxBus.
                                MusicController.getInstance(exportTask.context).setSong(exportTask.songInfo);
                                RxBus.get().post("refresh", new BusEvent("export"));
                                RxBus.get().post("refresh", new BusEvent("export2"));
                            }
                        });
                    }
                }
            });
        }
    }
}
