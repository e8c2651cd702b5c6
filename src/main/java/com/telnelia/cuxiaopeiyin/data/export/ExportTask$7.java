package com.telnelia.cuxiaopeiyin.data.export;

import android.app.Activity;
import android.content.Context;

class ExportTask$7 implements BaseExporter.SuccessListener {

    final ExportTask outer;

    ExportTask$7 (ExportTask task, Context context, ExportTask.ExportType exportType, String path) {
        this.outer = task;
        this.context = context;
        this.exportType = exportType;
        this.path = path;
    }


    final Context context;
    final ExportTask.ExportType exportType;
    final String path;

    /**
     * This casts the context passed to the constructor, not the task's. It throws
     * ClassCastException unless that context is an Activity.
     */
    @Override
    public void onSuccess() {
        ((Activity)this.context).runOnUiThread(new ExportTask$7$1(this));
    }
}
