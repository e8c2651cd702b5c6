/*
 * Joins audio files end to end, in list order, into one MP3. Inputs of different rates or channel
 * counts are brought to 44.1 kHz stereo first.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

import java.util.ArrayList;

public class ConcatAudiosTask extends BaseFfmpegTask {
    public ConcatAudiosTask(ArrayList<String> audioPaths, String outputPath, ResultCallback resultCallback) {
        StringBuilder inputs = new StringBuilder();
        StringBuilder filter = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < audioPaths.size(); i++) {
            inputs.append(" -i ").append(q(audioPaths.get(i)));
            filter.append('[').append(i).append(":a]aformat=sample_rates=44100:channel_layouts=stereo[a").append(i).append("];");
            labels.append("[a").append(i).append(']');
        }
        filter.append(labels).append("concat=n=").append(audioPaths.size()).append(":v=0:a=1[out]");
        this.command = "-y" + inputs + " -filter_complex " + q(filter.toString())
                + " -map [out] -c:a libmp3lame -q:a 2 " + q(outputPath);
        run(resultCallback);
    }
}
