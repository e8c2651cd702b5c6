/*
 * Runnable that has the retry task's export task save and refresh with the retry task's file
 * name and output path.
 */
package com.telnelia.cuxiaopeiyin.export.task;

import com.telnelia.cuxiaopeiyin.export.constants.Constants;

class RetryRefreshRunnable implements Runnable {
    final RetryTask retryTask;

    RetryRefreshRunnable(RetryTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void run() {
        retryTask.exportTask.saveAndRefresh(retryTask.fileName, retryTask.outputPath, Constants.REFRESH_TAG);
    }
}
