/*
 * Builds a trim command from millisecond bounds and calls prepareExecution. It then posts a
 * message to the main looper whose handler runs the command asynchronously and passes the return
 * code and output to the callback. All of this happens in the constructor, so creating the object
 * starts the job.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.arthenica.mobileffmpeg.Config;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;

public class CutAudioTask extends BaseFfmpegTask {
    /**
     * Placeholders in order: input path, start seconds, end seconds, volume factor, output path.
     */
    String commandFormat = "-i \"%s\" -af atrim=%s:%s,volume=%s \"%s\" -y";

    public CutAudioTask(String inputPath, String outputPath, int startMs, int endMs, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        com.arthenica.mobileffmpeg.FFprobe.getMediaInformation(inputPath);
        // For startMs 1500 and endMs 4000 this gives atrim=1.5:4.0 with volume=1.0; dividing by
        // 1000.0 keeps the fractions that integer division would drop.
        this.command = String.format(this.commandFormat, inputPath, startMs / 1000.0d, endMs / 1000.0d, 1.0d, outputPath);
        Logger.d("CutAudio  command==" + this.command);
        prepareExecution();
        // Because execute runs from a main-looper handler, it is always called on the main thread,
        // whichever thread built the task.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CutAudioTask.this.execute(new com.arthenica.mobileffmpeg.util.SingleExecuteCallback() {
                    @Override
                    public void apply(int returnCode, String executeOutput) {
                        Logger.d("CutAudio  returnCode==" + returnCode + "  executeOutput==" + executeOutput);
                        if (CutAudioTask.this.callback != null) {
                            CutAudioTask.this.callback.onComplete(returnCode, executeOutput);
                        }
                    }
                }, CutAudioTask.this.command);
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void prepareExecution() {
        super.prepareExecution();
        // The registered listener has an empty body, so this task never calls onProgress.
        Config.enableStatisticsCallback(new com.arthenica.mobileffmpeg.StatisticsCallback() {
            @Override
            public void apply(com.arthenica.mobileffmpeg.Statistics statistics) {
            }
        });
    }
}
