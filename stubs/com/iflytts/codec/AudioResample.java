/*
 * Stand-in for the vendor codec's com.iflytts.codec.AudioResample: reads 16-bit mono WAV files
 * (44-byte header, rate taken from it, data to the end of the file) and writes headerless 16-bit
 * mono PCM at the new rate by linear interpolation; the stereo form mixes its two channels.
 */
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioResample {

    /**
     * 0 on success, -1 on failure.
     */
    public static int resampleMono(String wavPath, int sampleRate, String outPath) {
        try (Track track = new Track(wavPath); OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
            long count = track.samples * sampleRate / track.rate;
            for (long i = 0; i < count; i++) {
                writeSample(out, track.at((double) i * track.rate / sampleRate));
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int resampleStereo(String leftPath, String rightPath, int sampleRate, String outPath) {
        try (Track left = new Track(leftPath); Track right = new Track(rightPath);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
            long count = Math.min(left.samples * sampleRate / left.rate, right.samples * sampleRate / right.rate);
            for (long i = 0; i < count; i++) {
                int mixed = (left.at((double) i * left.rate / sampleRate) + right.at((double) i * right.rate / sampleRate)) / 2;
                writeSample(out, mixed);
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static void writeSample(OutputStream out, int sample) throws IOException {
        out.write(sample);
        out.write(sample >> 8);
    }

    /**
     * Reads one WAV file forward, keeping the two samples around the current position.
     */
    private static final class Track implements AutoCloseable {

        final InputStream in;

        final int rate;

        final long samples;

        private long index;

        private int current;

        private int next;

        Track(String path) throws IOException {
            samples = Math.max(0, (new File(path).length() - 44) / 2);
            in = new BufferedInputStream(new FileInputStream(path));
            byte[] header = new byte[44];
            if (in.read(header) != 44) {
                in.close();
                throw new IOException("Not a WAV file: " + path);
            }
            rate = (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16 | (header[27] & 0xff) << 24;
            if (rate <= 0) {
                in.close();
                throw new IOException("Bad sample rate in " + path);
            }
            current = read();
            next = read();
        }

        int at(double position) throws IOException {
            long whole = (long) position;
            while (index < whole) {
                current = next;
                next = read();
                index++;
            }
            double fraction = position - whole;
            return (int) Math.round(current + (next - current) * fraction);
        }

        private int read() throws IOException {
            int low = in.read();
            int high = in.read();
            return high < 0 ? current : (short) (low | high << 8);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
