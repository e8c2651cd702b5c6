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
    public void execute(com.arthenica.mobileffmpeg.u8640u8b77u80a5u7bb4u60bd.u6e8cu930cu5a73u5137u85d4u582bu6ef7u9bfau94a0u7e70u9710u5194 statisticsCallback, String command) {
        new com.arthenica.mobileffmpeg.u8640u8b77u80a5u7bb4u60bd.u9f3eu89dbu9879u5858u7045u8369u94adu8638u70deu612fu5823(command, statisticsCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void prepareExecution() {
        Config.耴鱕();
    }
}
