/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.Statistics: progress of the running
 * command, read from ffmpeg's "time=" output.
 */
package com.arthenica.mobileffmpeg;

public class Statistics {

    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /**
     * Position reached in the output, in milliseconds.
     */
    public int getTime() {
        return time;
    }
}
