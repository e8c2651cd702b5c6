/*
 * Decodes an audio file into raw 16 kHz mono 16-bit little-endian PCM, the form PcmPlayer plays.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

public class PcmConvertTask extends BaseFfmpegTask {
    public PcmConvertTask(String inputPath, String outputPath, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        this.command = "-y -i " + q(inputPath) + " -vn -f s16le -acodec pcm_s16le -ac 1 -ar 16000 " + q(outputPath);
        run();
    }
}
