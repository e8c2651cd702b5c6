/*
 * Re-encodes an audio file as an MP3 with libmp3lame at variable-bit-rate quality 2.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

public class QualityEncodeTask extends BaseFfmpegTask {
    public QualityEncodeTask(String tag, String inputPath, String outputPath, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        this.command = "-y -i " + q(inputPath) + " -vn -c:a libmp3lame -q:a 2 " + q(outputPath);
        run();
    }
}
