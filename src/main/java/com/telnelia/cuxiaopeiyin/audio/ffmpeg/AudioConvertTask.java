/*
 * Writes the audio of a file reversed (played from its end to its start).
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

public class AudioConvertTask extends BaseFfmpegTask {
    public AudioConvertTask(String inputPath, String outputPath, ResultCallback resultCallback) {
        this.command = "-y -i " + q(inputPath) + " -af areverse " + q(outputPath);
        run(resultCallback);
    }
}
