/*
 * Runnable that has the owning save task's export task save and refresh using its file name and
 * output path.
 */
package com.telnelia.cuxiaopeiyin.export.task;

import com.telnelia.cuxiaopeiyin.export.constants.Constants;

class SaveRefreshRunnable implements Runnable {
    final SaveTask saveTask;

    SaveRefreshRunnable(SaveTask saveTask) {
        this.saveTask = saveTask;

    }

    @Override
    public void run() {
        saveTask.exportTask.saveAndRefresh(saveTask.fileName, saveTask.outputPath, Constants.REFRESH_TAG);
    }
}
