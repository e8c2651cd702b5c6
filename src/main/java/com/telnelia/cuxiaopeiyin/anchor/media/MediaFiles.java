package com.telnelia.cuxiaopeiyin.anchor.media;

import android.os.Handler;
import android.os.Looper;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

import java.util.List;

/**
 * Puts the downloaded speech segments of a multi-voice work together. Without a callback each call
 * runs to its end before it returns; with one it runs in the background and the callback gets the
 * output path, or the return code on failure.
 */
public class MediaFiles {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Joins the segment files, in list order, into one MP3.
     */
    public static void downloadFiles(List<String> inputs, String output, ResultCallback callback) {
        StringBuilder command = new StringBuilder("-y");
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < inputs.size(); i++) {
            command.append(" -i \"").append(inputs.get(i)).append('"');
            filter.append('[').append(i).append(":a]");
        }
        command.append(" -filter_complex \"").append(filter).append("concat=n=").append(inputs.size())
                .append(":v=0:a=1[out]\" -map \"[out]\" -c:a libmp3lame -q:a 2 \"").append(output).append('"');
        run(command.toString(), output, callback);
    }

    /**
     * Encodes one file into an MP3 at the output path.
     */
    public static void downloadFile(String input, String output, ResultCallback callback) {
        run("-y -i \"" + input + "\" -c:a libmp3lame -q:a 2 \"" + output + "\"", output, callback);
    }

    private static void run(final String command, final String output, final ResultCallback callback) {
        if (callback == null) {
            FFmpeg.execute(command);
            return;
        }
        new Thread(() -> {
            final int code = FFmpeg.execute(command);
            mainHandler.post(() -> {
                if (code == Config.RETURN_CODE_SUCCESS) {
                    callback.onSuccess(output);
                } else {
                    callback.onFailed(String.valueOf(code), "音频合并失败");
                }
            });
        }).start();
    }
}
