/*
 * The save step after a new export file is written: on the main thread the export task saves the
 * work under fileName and outputPath and refreshes the lists (SaveRefreshRunnable).
 */
package com.telnelia.cuxiaopeiyin.export.task;

import android.os.Handler;
import android.os.Looper;

import com.telnelia.cuxiaopeiyin.data.export.ExportTask;

public class SaveTask {
    final ExportTask exportTask;
    final String fileName;
    final String outputPath;

    public SaveTask(ExportTask exportTask, String fileName, String outputPath) {
        this.exportTask = exportTask;
        this.fileName = fileName;
        this.outputPath = outputPath;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(new SaveRefreshRunnable(this));
    }
}
