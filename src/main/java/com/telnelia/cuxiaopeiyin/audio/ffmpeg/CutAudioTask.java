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

import logging.utils.printer.LogPrinter;

public class CutAudioTask extends BaseFfmpegTask {
    /**
     * Placeholders in order: input path, start seconds, end seconds, volume factor, output path.
     */
    String commandFormat = "-i \"%s\" -af atrim=%s:%s,volume=%s %s -y";

    public CutAudioTask(String inputPath, String outputPath, int startMs, int endMs, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        com.arthenica.mobileffmpeg.u5a61u9509u7aa6.婡锉窦(inputPath);
        // For startMs 1500 and endMs 4000 this gives atrim=1.5:4.0 with volume=1.0; dividing by
        // 1000.0 keeps the fractions that integer division would drop.
        this.command = String.format(this.commandFormat, inputPath, startMs / 1000.0d, endMs / 1000.0d, 1.0d, outputPath);
        LogPrinter.debug("CutAudio  command==" + this.command);
        prepareExecution();
        // Because execute runs from a main-looper handler, it is always called on the main thread,
        // whichever thread built the task.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CutAudioTask.this.execute(new com.arthenica.mobileffmpeg.u8640u8b77u80a5u7bb4u60bd.u6e8cu930cu5a73u5137u85d4u582bu6ef7u9bfau94a0u7e70u9710u5194() {
                    @Override
                    public void 鼾觛项塘灅荩钭蘸烞愯堣(int returnCode, String executeOutput) {
                        LogPrinter.debug("CutAudio  returnCode==" + returnCode + "  executeOutput==" + executeOutput);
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
        Config.婡锉窦(new com.arthenica.mobileffmpeg.u5871u6080u90e9u52f5u58c8u66a0u6855u5234u6cb5u4e1e() {
            @Override
            public void 鼾觛项塘灅荩钭蘸烞愯堣(com.arthenica.mobileffmpeg.u7383u8ec1u5febu73d9u5567u945cu7246u7562_2 statistics) {
            }
        });
    }
}
