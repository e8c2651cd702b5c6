/*
 * Stand-in for the vendor codec's WAV header writer: writes the 44-byte RIFF/WAVE header
 * of PCM data at the file's current position.
 */
package com.iflytts.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavHeader {

    public static void writeWavHeader(RandomAccessFile file, int dataLength, int channels, int sampleRate, int bits) throws IOException {
        int byteRate = sampleRate * channels * bits / 8;
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes(36 + dataLength));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) channels));
        file.writeInt(Integer.reverseBytes(sampleRate));
        file.writeInt(Integer.reverseBytes(byteRate));
        file.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
        file.writeShort(Short.reverseBytes((short) bits));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(dataLength));
    }
}
