/*
 * Static entry points for the audio jobs. Each method only constructs a task with its arguments,
 * and that task's constructor builds the command and starts the work itself, so nothing is kept or
 * returned here. Results arrive later through AudioCallback or ResultCallback, if one is passed.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import java.util.ArrayList;

import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

public class AudioCommands {
    /**
     * Receives a task's outcome: onComplete gets the process return code and its output text, and
     * onProgress gets an integer progress value.
     */
    public interface AudioCallback {
        void onComplete(int returnCode, String executeOutput);

        void onProgress(int progress);
    }

    /**
     * startMs and endMs are milliseconds; CutAudioTask turns them into seconds, so 1500 becomes
     * 1.5.
     */
    public static void cutAudio(String inputPath, String outputPath, int startMs, int endMs, AudioCallback audioCallback) {
        new CutAudioTask(inputPath, outputPath, startMs, endMs, audioCallback);
    }

    public static void encodeWithQuality(String inputPath, String outputPath, AudioCallback audioCallback) {
        new QualityEncodeTask("quality", inputPath, outputPath, audioCallback);
    }

    public static void extractAudio(String inputPath, String outputPath, String format, AudioCallback audioCallback) {
        new ExtractAudioTask(inputPath, outputPath, format, audioCallback);
    }

    /**
     * A negative durationMicros leaves the overlay untrimmed. Zero or more sets the overlay's trim
     * end to the value divided by 1000.0, so 2500 gives 2.5.
     */
    public static void mixAudios(String baseAudio, String overlayAudio, String range, String baseVolume, String overlayVolume, String outputPath, long durationMicros, AudioCallback audioCallback) {
        new MixAudiosTask(baseAudio, overlayAudio, range, baseVolume, overlayVolume, outputPath, durationMicros, audioCallback);
    }

    public static void concatAudios(ArrayList<String> audioPaths, String outputPath, ResultCallback audioCallback) {
        new ConcatAudiosTask(audioPaths, outputPath, audioCallback);
    }

    /**
     * Takes no callback, so the caller gets no notice of completion.
     */
    public static void setVolume(String inputPath, float volume) {
        new VolumeTask(inputPath, volume);
    }

    public static void reverseAudio(String inputPath, String outputPath, ResultCallback resultCallback) {
        new AudioConvertTask(inputPath, outputPath, resultCallback);
    }

    public static void convertToMp3(String inputPath, String outputPath, AudioCallback audioCallback) {
        new Pcm16ToMp3Task(inputPath, outputPath, audioCallback);
    }

    public static void normalizeAudio(String inputPath, String outputPath, AudioCallback audioCallback) {
        new NormalizeAudioTask(inputPath, outputPath, audioCallback);
    }

    public static void trimAudioRange(String inputPath, String outputPath, String startTime, String endTime, AudioCallback audioCallback) {
        new TrimAudioRangeTask(inputPath, outputPath, startTime, endTime, audioCallback);
    }

    /**
     * Decodes inputPath into raw 16 kHz mono 16-bit PCM at outputPath.
     */
    public static void convertPcm(String inputPath, String outputPath, AudioCallback audioCallback) {
        new PcmConvertTask(inputPath, outputPath, audioCallback);
    }

    /**
     * Writes headPath, at volume (e.g. "10dB"), followed by inputPath into outputPath.
     */
    public static void prependHead(String headPath, String inputPath, String volume, String outputPath, AudioCallback audioCallback) {
        new PrependHeadTask(headPath, inputPath, volume, outputPath, audioCallback);
    }
}
