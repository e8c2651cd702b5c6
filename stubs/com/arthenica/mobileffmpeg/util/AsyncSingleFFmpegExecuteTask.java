/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.util.AsyncSingleFFmpegExecuteTask: runs
 * FFmpeg.execute in the background and reports the exit code and output on the main thread.
 */
package com.arthenica.mobileffmpeg.util;

import android.os.AsyncTask;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

@SuppressWarnings("deprecation")
public class AsyncSingleFFmpegExecuteTask extends AsyncTask<Void, Integer, Integer> {

    private final String command;

    private final SingleExecuteCallback singleExecuteCallback;

    private String output;

    public AsyncSingleFFmpegExecuteTask(String command, SingleExecuteCallback singleExecuteCallback) {
        this.command = command;
        this.singleExecuteCallback = singleExecuteCallback;
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        int returnCode = FFmpeg.execute(command);
        output = Config.getLastCommandOutput();
        return returnCode;
    }

    @Override
    protected void onPostExecute(Integer returnCode) {
        if (singleExecuteCallback != null) {
            singleExecuteCallback.apply(returnCode, output);
        }
    }
}
