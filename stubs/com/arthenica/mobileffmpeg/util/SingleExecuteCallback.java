/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.util.SingleExecuteCallback.
 */
package com.arthenica.mobileffmpeg.util;

public interface SingleExecuteCallback {

    void apply(int returnCode, String executeOutput);
}
