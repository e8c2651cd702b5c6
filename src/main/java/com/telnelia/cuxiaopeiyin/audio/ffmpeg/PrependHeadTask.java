/*
 * Puts a head clip, at the given volume (e.g. "10dB"), in front of a speech file and writes the
 * joined MP3; both parts are brought to 44.1 kHz stereo first.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

public class PrependHeadTask extends BaseFfmpegTask {
    public PrependHeadTask(String headPath, String inputPath, String volume, String outputPath, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        String filter = "[0:a]volume=" + volume + ",aformat=sample_rates=44100:channel_layouts=stereo[h];"
                + "[1:a]aformat=sample_rates=44100:channel_layouts=stereo[s];[h][s]concat=n=2:v=0:a=1[out]";
        this.command = "-y -i " + q(headPath) + " -i " + q(inputPath) + " -filter_complex " + q(filter)
                + " -map [out] -c:a libmp3lame -q:a 2 " + q(outputPath);
        run();
    }
}
