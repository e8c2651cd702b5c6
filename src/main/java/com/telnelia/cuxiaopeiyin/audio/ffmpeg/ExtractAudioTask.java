/*
 * Takes the audio of a file into outputPath in the given format: "mp3" is encoded with libmp3lame,
 * any other format is left to ffmpeg's choice for the output name.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

public class ExtractAudioTask extends BaseFfmpegTask {
    public ExtractAudioTask(String inputPath, String outputPath, String format, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        String codec = "mp3".equalsIgnoreCase(format) ? " -c:a libmp3lame -q:a 2" : "";
        this.command = "-y -i " + q(inputPath) + " -vn" + codec + " " + q(outputPath);
        run();
    }
}
