/*
 * Mixes an overlay onto a looped, trimmed base audio, each with its own volume, and encodes the
 * result as MP3 at libmp3lame quality 0. The command is logged to the event tracker and the log
 * before it runs. With a null callback it runs through a direct call. Otherwise prepareExecution
 * registers a progress listener, and a main-looper message starts the asynchronous task that
 * reports the result.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.arthenica.mobileffmpeg.Config;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;

public class MixAudiosTask extends BaseFfmpegTask {
    public MixAudiosTask(String baseAudio, String overlayAudio, String range, String baseVolume, String overlayVolume, String outputPath, long durationMicros, AudioCommands.AudioCallback audioCallback) {
        // When hasLimit is true the overlay is trimmed and amix stops with the first input;
        // otherwise amix runs to the end of the longer one.
        boolean hasLimit = durationMicros >= 0;
        // Math.max keeps the value at least 1 before dividing, so 0 becomes 0.001 and 2500000
        // becomes 2500.0.
        String trimPart = hasLimit ? "atrim=end=" + (Math.max(1L, durationMicros) / 1000.0d) + "," : "";
        // Loops the base audio, trims it to the range and mixes the overlay on top
        this.command = " -i \"" + baseAudio + "\" -vn -i \"" + overlayAudio + "\" -vn -y -filter_complex [0:a]volume=1.0[d0];[d0]aloop=loop=-1:size=2e+09[aconcat];[aconcat]atrim=" + range + ",volume=" + baseVolume + ":eval=frame[acut];[1:a]adelay=1.0|1.0," + trimPart + "volume=" + overlayVolume + "[del1];[acut][del1]amix=2:duration=" + (hasLimit ? "first" : "longest") + " -c:a libmp3lame -q:a 0 \"" + outputPath + "\"";
        this.callback = audioCallback;
        EventTracker.logEvent(MyApplication.getContext(), "mp3FFmepgEncode", "mixAudios command: " + this.command);
        Logger.d("command :: " + this.command);
        if (this.callback == null) {
            com.arthenica.mobileffmpeg.FFmpeg.execute(this.command);
        } else {
            prepareExecution();
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    MixAudiosTask.this.execute(new com.arthenica.mobileffmpeg.util.SingleExecuteCallback() {
                        @Override
                        public void apply(int returnCode, String executeOutput) {
                            if (MixAudiosTask.this.callback != null) {
                                MixAudiosTask.this.callback.onComplete(returnCode, executeOutput);
                            }
                        }
                    }, MixAudiosTask.this.command);
                }
            }.sendEmptyMessage(0);
        }
    }

    @Override
    public void prepareExecution() {
        super.prepareExecution();
        // Whenever the listener is invoked, it passes the fixed value 1 to onProgress, not a
        // computed fraction of the work.
        Config.enableStatisticsCallback(new com.arthenica.mobileffmpeg.StatisticsCallback() {
            @Override
            public void apply(com.arthenica.mobileffmpeg.Statistics statistics) {
                if (MixAudiosTask.this.callback != null) {
                    MixAudiosTask.this.callback.onProgress(Integer.parseInt("1"));
                }
            }
        });
    }
}
