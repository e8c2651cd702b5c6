/*
 * Stand-in for the vendor codec's com.iflytts.codec.Mp3InfoReader: reads the first MP3 frame header
 * with JLayer (javazoom:jlayer).
 */
package com.iflytts.codec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

public class Mp3InfoReader {

    /**
     * Null when the file can't be read or holds no MP3 frame.
     */
    public Mp3Info parse(File file) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            Bitstream bitstream = new Bitstream(in);
            Header header = bitstream.readFrame();
            bitstream.close();
            if (header == null) {
                return null;
            }
            return new Mp3Info(header.frequency(), header.mode() == Header.SINGLE_CHANNEL ? 1 : 2);
        } catch (IOException | BitstreamException e) {
            return null;
        }
    }
}
