package com.telnelia.cuxiaopeiyin.data.export;

import com.telnelia.cuxiaopeiyin.data.config.ExportConfig;

class ExportTask$4$1 implements Runnable {

    final ExportTask$4 owner;

    ExportTask$4$1(ExportTask$4 listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        // Exports the captured type and path using the default export mode.
        owner.outer.performExport(owner.exportType, owner.path, ExportConfig.defaultMode);
    }
}
