/*
 * Decodes MP3s generated by the host's ffmpeg through DecodeRunnable, calling run() directly so
 * decoding finishes on the test thread before the assertions. The listener fills a one-slot array
 * with the output path on success or the error code as text on failure. Free space for external
 * storage comes from ShadowStatFs. The case that registers no stats expects ERR_NO_SPACE. The
 * cases check the decoded size, the no-space error, and a checksum mismatch that leaves no output
 * file.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * MP3 -> 16 kHz mono PCM through DecodeRunnable and the codec it drives.
 */
public class DecodeRunnableTest extends AppTestBase {
    /**
     * One slot shared by all callbacks; each test reads it only after run() returns.
     */
    private final String[] result = new String[1];

    private final DecodeRunnable.OnAudioRunListener listener = new DecodeRunnable.OnAudioRunListener() {
        @Override
        public void onRunProgress(int progress, int max, int type) {
        }

        @Override
        public void onRunComplete(String wavePath, int type) {
            result[0] = wavePath;
        }

        @Override
        public void onRunError(int code, int type) {
            result[0] = String.valueOf(code);
        }
    };

    // a 44.1 kHz stereo MP3, as music and downloads usually are
    private static String mp3(String name) throws Exception {
        String path = AppPaths.getTempDir() + name;
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-ar", "44100", "-ac", "2", path).inheritIO().start().waitFor();
        return path;
    }

    private static void freeSpace() {
        // Registers 100000 blocks for the external storage root, with 90000 of them free and
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
    }

    @Test
    public void decodesToSixteenKilohertzMono() throws Exception {
        freeSpace();
        String out = AppPaths.getTempDir() + "decoded.pcm";
        new DecodeRunnable(mp3("song.mp3"), out, listener, null).run();

        assertEquals(out, result[0]);
        // two seconds of 16 kHz mono 16-bit PCM
        long length = new File(out).length();
        // Worked number: 2 s × 16000 samples × 2 bytes is 64000 bytes; the 62000–70000 window
        // allows for the MP3's padding and length rounding.
        assertTrue(String.valueOf(length), length > 62000 && length < 70000);
    }

    @Test
    public void stopsWhenTheCardIsFull() throws Exception {
        new DecodeRunnable(mp3("full.mp3"), AppPaths.getTempDir() + "full.pcm", listener, null).run();

        assertEquals(String.valueOf(DecodeRunnable.ERR_NO_SPACE), result[0]);
    }

    @Test
    public void refusesAFileWhoseChecksumDiffers() throws Exception {
        freeSpace();
        String out = AppPaths.getTempDir() + "other.pcm";
        // The last argument is an expected checksum; a fixed value that differs from the freshly
        // generated file must yield ERR_INVALID and no output.
        new DecodeRunnable(mp3("other.mp3"), out, listener, "0123456789abcdef0123456789abcdef").run();

        assertEquals(String.valueOf(DecodeRunnable.ERR_INVALID), result[0]);
        assertTrue(!new File(out).exists());
    }
}
