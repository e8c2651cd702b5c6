/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Config (com.arthenica:mobile-ffmpeg 4.3):
 * statistics callback and last command output. run() hands the arguments to Debian's ffmpeg or
 * ffprobe through ProcessBuilder and turns its "time=" progress lines into Statistics.
 */
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;

    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile StatisticsCallback statisticsCallback;

    private static volatile Statistics lastReceivedStatistics = new Statistics(0);

    private static volatile String lastCommandOutput = "";

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void resetStatistics() {
        lastReceivedStatistics = new Statistics(0);
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    static int run(String program, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(Arrays.asList(arguments));
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            // ffmpeg ends its progress lines with '\r', which readLine also treats as a line end.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                // Only the time field of each progress line becomes Statistics here; the library's
                // Statistics also carry frame number, fps, quality, size, bitrate and speed.
                int time = line.startsWith("size=") || line.contains(" time=") ? parseTime(line) : -1;
                if (time >= 0) {
                    lastReceivedStatistics = new Statistics(time);
                    StatisticsCallback callback = statisticsCallback;
                    if (callback != null) {
                        callback.apply(lastReceivedStatistics);
                    }
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            output.append(e).append('\n');
            // A process that cannot be started or read gives 1 here, whereas the library runs
            // ffmpeg in-process through its native library.
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RETURN_CODE_CANCEL;
        } finally {
            lastCommandOutput = output.toString();
        }
    }

    /**
     * "time=00:01:02.50" as milliseconds, or -1 when the line has no such value.
     */
    private static int parseTime(String line) {
        int start = line.indexOf("time=");
        if (start < 0) {
            return -1;
        }
        String value = line.substring(start + 5).trim().split("\\s+")[0];
        String[] parts = value.split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
            return (int) Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
