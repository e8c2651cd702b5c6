/*
 * Changes the loudness of a file in place by the factor volume (1.0 unchanged), through a
 * temporary file beside it.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import java.io.File;

public class VolumeTask extends BaseFfmpegTask {
    public VolumeTask(String inputPath, float volume) {
        File input = new File(inputPath);
        File temp = new File(input.getParentFile(), ".volume." + input.getName());
        this.command = "-y -i " + q(inputPath) + " -af volume=" + volume + " " + q(temp.getPath());
        run();
        if (temp.length() > 0) {
            input.delete();
            temp.renameTo(input);
        } else {
            temp.delete();
        }
    }
}
