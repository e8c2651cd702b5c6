package com.telnelia.cuxiaopeiyin.data.export;

import android.app.Activity;

class ExportTask$4 implements BaseExporter.SuccessListener {

    final ExportTask outer;
    final ExportTask.ExportType exportType;
    final String path;

    ExportTask$4(ExportTask task, ExportTask.ExportType exportType, String path) {
        this.outer = task;
        this.exportType = exportType;
        this.path = path;
    }

    /**
     * After the storage check passes, this runs the export on the UI thread. The task's context
     * must be an Activity.
     */
    @Override
    public void onSuccess() {
        ((Activity) outer.context).runOnUiThread(new ExportTask$4$1(this));
    }
}
