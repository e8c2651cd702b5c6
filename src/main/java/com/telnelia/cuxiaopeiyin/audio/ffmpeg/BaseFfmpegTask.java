/*
 * Shared state and launch steps for the tasks: subclasses set command and callback, may call
 * prepareExecution, then call execute.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.arthenica.mobileffmpeg.Config;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;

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

    /**
     * Runs command: with no callback directly on the calling thread, so the output exists when
     * this returns; otherwise from a main-looper message, asynchronously, with the return code and
     * output passed to onComplete (as Pcm16ToMp3Task does).
     */
    protected void run() {
        Logger.d(getClass().getSimpleName() + " command==" + command);
        if (callback == null) {
            com.arthenica.mobileffmpeg.FFmpeg.execute(command);
            return;
        }
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                execute(new com.arthenica.mobileffmpeg.util.SingleExecuteCallback() {
                    @Override
                    public void apply(int returnCode, String executeOutput) {
                        if (callback != null) {
                            callback.onComplete(returnCode, executeOutput);
                        }
                    }
                }, command);
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Like run, for the jobs that answer through a ResultCallback: onSuccess(output) for return
     * code 0, otherwise onFailed(code, output).
     */
    protected void run(final ResultCallback resultCallback) {
        if (resultCallback == null) {
            run();
            return;
        }
        callback = new AudioCommands.AudioCallback() {
            @Override
            public void onComplete(int returnCode, String executeOutput) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    resultCallback.onSuccess(executeOutput);
                } else {
                    resultCallback.onFailed(String.valueOf(returnCode), executeOutput);
                }
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        run();
    }

    /**
     * A path quoted for the command line.
     */
    protected static String q(String path) {
        return "\"" + path + "\"";
    }
}
