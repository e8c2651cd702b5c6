/*
 * The save step of an export repeated for a work whose file is already in the export directory:
 * nothing is extracted again, and on the main thread the export task saves and refreshes with the
 * existing file (RetryRefreshRunnable).
 */
package com.telnelia.cuxiaopeiyin.export.task;

import android.os.Handler;
import android.os.Looper;

import com.telnelia.cuxiaopeiyin.data.export.ExportTask;

public class RetryTask {
    final ExportTask exportTask;
    final String outputPath;
    final String fileName;

    public RetryTask(ExportTask exportTask, String outputPath, String fileName) {
        this.exportTask = exportTask;
        this.outputPath = outputPath;
        this.fileName = fileName;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(new RetryRefreshRunnable(this));
    }
}
