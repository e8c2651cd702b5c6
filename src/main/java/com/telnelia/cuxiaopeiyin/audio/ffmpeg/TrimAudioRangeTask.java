/*
 * Keeps the part of a file between startTime and endTime (ffmpeg time syntax, e.g. "1.5" or
 * "00:00:01.500").
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

public class TrimAudioRangeTask extends BaseFfmpegTask {
    public TrimAudioRangeTask(String inputPath, String outputPath, String startTime, String endTime, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        this.command = "-y -i " + q(inputPath) + " -ss " + startTime + " -to " + endTime + " " + q(outputPath);
        run();
    }
}
