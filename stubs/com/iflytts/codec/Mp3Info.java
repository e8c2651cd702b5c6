/*
 * Stand-in for the vendor codec's com.iflytts.codec.Mp3Info: sample rate and channel count of an
 * MP3 file, as read by Mp3InfoReader.
 */
package com.iflytts.codec;

public class Mp3Info {

    private final int sampleRate;

    private final int channels;

    Mp3Info(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
