/*
 * Takes the audio of a file into outputPath in the given format: "mp3" is encoded with libmp3lame,
 * any other format is left to ffmpeg's choice for the output name. A recording (.pcm) has no header:
 * ffmpeg is told its raw form, 16 kHz mono s16le as RecordService records.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

public class ExtractAudioTask extends BaseFfmpegTask {
    public ExtractAudioTask(String inputPath, String outputPath, String format, AudioCommands.AudioCallback callback) {
        this.callback = callback;
        String codec = "mp3".equalsIgnoreCase(format) ? " -c:a libmp3lame -q:a 2" : "";
        String raw = inputPath.endsWith(".pcm") ? " -f s16le -ar 16000 -ac 1" : "";
        this.command = "-y" + raw + " -i " + q(inputPath) + " -vn" + codec + " " + q(outputPath);
        run();
    }
}
