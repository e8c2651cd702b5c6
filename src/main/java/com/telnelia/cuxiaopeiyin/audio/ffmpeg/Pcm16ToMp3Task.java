/*
 * Converts raw single-channel 16 kHz 16-bit sample data into an MP3 with libmp3lame at quality 2.
 * With no callback, the constructor runs the command through a direct call. Otherwise it posts a
 * main-looper message that runs the command asynchronously and reports the result to onComplete.
 * prepareExecution is never called here.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class Pcm16ToMp3Task extends BaseFfmpegTask {
    public Pcm16ToMp3Task(String inputPath, String outputPath, AudioCommands.AudioCallback audioCallback) {
        this.callback = audioCallback;
        // The format, channel, rate and codec options come before -i, so they describe the
        // headerless raw input; both paths are quoted.
        this.command = " -y -f s16be -ac 1 -ar 16000 -acodec pcm_s16le -i \"" + inputPath + "\"  -c:a libmp3lame -q:a 2 \"" + outputPath + "\"";
        if (this.callback == null) {
            // Without a callback the command runs directly instead of through the async task
            com.arthenica.mobileffmpeg.FFmpeg.execute(this.command);
        } else {
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Pcm16ToMp3Task.this.execute(new com.arthenica.mobileffmpeg.util.SingleExecuteCallback() {
                        @Override
                        public void apply(int returnCode, String executeOutput) {
                            if (Pcm16ToMp3Task.this.callback != null) {
                                Pcm16ToMp3Task.this.callback.onComplete(returnCode, executeOutput);
                            }
                        }
                    }, Pcm16ToMp3Task.this.command);
                }
            }.sendEmptyMessage(0);
        }
    }
}
