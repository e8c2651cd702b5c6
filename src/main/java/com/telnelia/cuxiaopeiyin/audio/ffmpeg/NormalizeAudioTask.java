/*
 * Evens out the loudness of a file (EBU R128 loudnorm). A ".pcm" output is raw 16 kHz mono 16-bit
 * little-endian PCM, the form the recorder and PcmPlayer use.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

public class NormalizeAudioTask extends BaseFfmpegTask {
    public NormalizeAudioTask(String inputPath, String outputPath, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        String input = inputPath.endsWith(".pcm") ? "-f s16le -ac 1 -ar 16000 -i " : "-i ";
        String output = outputPath.endsWith(".pcm") ? " -f s16le -ac 1 -ar 16000 " : " ";
        this.command = "-y " + input + q(inputPath) + " -af loudnorm" + output + q(outputPath);
        run();
    }
}
