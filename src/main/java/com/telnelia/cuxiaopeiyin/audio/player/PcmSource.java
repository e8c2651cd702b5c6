/*
 * A raw PCM file to play: its path, format (sample rate, channels, bits per sample) and the
 * position to start from, set with seekTo in milliseconds.
 */
package com.telnelia.cuxiaopeiyin.audio.player;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCM 数据源
 */
public class PcmSource {
    private final String path;
    private final int sampleRate;
    private final int channels;
    private final int bits;
    private long offsetBytes;
    private RandomAccessFile file;

    public PcmSource(String path, int sampleRate, int channels, int bits) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
    }

    public String getPath() {
        return path;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBits() {
        return bits;
    }

    /**
     * Bytes of one second of audio.
     */
    public int bytesPerSecond() {
        return sampleRate * channels * bits / 8;
    }

    /**
     * Starts playback at ms milliseconds; negative values start at 0. The offset is kept on a frame
     * boundary.
     */
    public void seekTo(int ms) {
        long bytes = Math.max(0, ms) * (long) bytesPerSecond() / 1000L;
        int frame = Math.max(1, channels * bits / 8);
        offsetBytes = bytes - bytes % frame;
    }

    public int getOffsetMillis() {
        return (int) (offsetBytes * 1000L / bytesPerSecond());
    }

    /**
     * Length of the audio in milliseconds.
     */
    public int getDuration() {
        return path == null ? 0 : (int) (new File(path).length() * 1000L / bytesPerSecond());
    }

    void open() throws IOException {
        close();
        file = new RandomAccessFile(path, "r");
        file.seek(Math.min(offsetBytes, file.length()));
    }

    int read(byte[] buffer) throws IOException {
        return file == null ? -1 : file.read(buffer);
    }

    void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // ignore
            }
            file = null;
        }
    }
}
