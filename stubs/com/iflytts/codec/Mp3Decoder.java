/*
 * Stand-in for the vendor codec's com.iflytts.codec.Mp3Decoder: decodes MP3 from the input stream to
 * 16-bit little-endian PCM (channels interleaved) on the output stream, with JLayer (javazoom:jlayer).
 */
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3Decoder {

    private InputStream input;

    private OutputStream output;

    public void setInput(InputStream input) {
        this.input = input;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    /**
     * Decodes every frame; 0 on success, -1 on a read, decode or write error.
     */
    public int decode() {
        try {
            Bitstream bitstream = new Bitstream(new BufferedInputStream(input));
            Decoder decoder = new Decoder();
            Header header;
            byte[] bytes = new byte[0];
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] samples = buffer.getBuffer();
                int length = buffer.getBufferLength();
                if (bytes.length < length * 2) {
                    bytes = new byte[length * 2];
                }
                for (int i = 0; i < length; i++) {
                    bytes[i * 2] = (byte) samples[i];
                    bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
                }
                output.write(bytes, 0, length * 2);
                bitstream.closeFrame();
            }
            output.flush();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void flush() throws IOException {
        if (output != null) {
            output.flush();
        }
    }

    /**
     * Closes both streams; a second call does nothing.
     */
    public void release() throws IOException {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } finally {
            input = null;
            output = null;
        }
    }
}
