package com.telnelia.cuxiaopeiyin.data.config;

/**
 * What an export writes: the MP3 alone, or the MP3 with its LRC subtitles.
 */
public class ExportConfig {
    public static final int MODE_MP3 = 1;
    /** Exports carry their subtitles unless set otherwise. */
    public static int defaultMode = MODE_MP3;
}
