/*
 * Stand-in for the vendor JNI library's com.mingyang.jni.curl.JniCurl (native curl and signing):
 * keeps the offset between the server's clock and this device's clock in memory.
 */
package com.mingyang.jni.curl;

public class JniCurl {

    private static volatile long sTimeOffsetMillis;

    /**
     * Takes the server time in seconds or milliseconds (told apart by size).
     */
    public static void setTime(long serverTime) {
        long serverMillis = serverTime > 100000000000L ? serverTime : serverTime * 1000;
        sTimeOffsetMillis = serverMillis - System.currentTimeMillis();
    }
}
