package com.telnelia.cuxiaopeiyin.data.export;

import com.telnelia.cuxiaopeiyin.data.config.ExportConfig;

class ExportTask$7$1 implements Runnable {
    final ExportTask$7 owner;
    ExportTask$7$1(ExportTask$7 listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        // Runs on the UI thread and exports the captured type and path in the default mode.
        owner.outer.performExport(owner.exportType, owner.path, ExportConfig.defaultMode);
    }
}
