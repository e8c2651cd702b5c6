/*
 * Shared state and launch steps for the tasks: subclasses set command and callback, may call
 * prepareExecution, then call execute.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import android.os.AsyncTask;

import com.arthenica.mobileffmpeg.Config;

public class BaseFfmpegTask {
    protected AudioCommands.AudioCallback callback;
    protected String command = "";

    /**
     * The command runs on AsyncTask's thread pool, so it never blocks the caller's thread.
     */
    public void execute(com.arthenica.mobileffmpeg.util.SingleExecuteCallback statisticsCallback, String command) {
        new com.arthenica.mobileffmpeg.util.AsyncSingleFFmpegExecuteTask(command, statisticsCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void prepareExecution() {
        Config.resetStatistics();
    }
}
