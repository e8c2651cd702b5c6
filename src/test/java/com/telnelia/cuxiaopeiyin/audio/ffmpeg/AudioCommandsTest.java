/*
 * Exercises the two-step background mix on real audio: the host's ffmpeg binary generates sine
 * tones, AudioCommands mixes speech over music into a cache file, then it puts the head clip in
 * front, and FFprobe checks each output's duration. Both calls report through one shared callback
 * that stores its return code in the single slot of code. The test resets that slot to
 * Integer.MIN_VALUE before each call and polls until it changes. A second case passes a music file
 * that does not exist and expects a nonzero code with no output file.
 */
package com.telnelia.cuxiaopeiyin.audio.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.arthenica.mobileffmpeg.FFprobe;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The background-music mix of the settings screen: speech over looped, ducked music, then the
 * head clip in front (TTsSettingsActivity2.mixAndSave -> prepareOutput).
 */
public class AudioCommandsTest extends AppTestBase {
    /**
     * Integer.MIN_VALUE means "no result yet"; any real return code, 0 included, ends await.
     */
    private final int[] code = {Integer.MIN_VALUE};

    private final AudioCommands.AudioCallback callback = new AudioCommands.AudioCallback() {
        @Override
        public void onComplete(int returnCode, String executeOutput) {
            code[0] = returnCode;
        }

        @Override
        public void onProgress(int progress) {
        }
    };

    /**
     * Runs the host's ffmpeg to write a 330 Hz sine of the given length into the temp dir and
     * blocks until the process exits; ffmpeg picks the output format from the file extension.
     */
    private static String tone(String name, int seconds) throws Exception {
        String path = AppPaths.getTempDir() + name;
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=330:duration=" + seconds,
                path).inheritIO().start().waitFor();
        return path;
    }

    private void await() {
        waitFor(() -> code[0] != Integer.MIN_VALUE);
    }

    private static long duration(String path) {
        return FFprobe.getMediaInformation(path).getDuration();
    }

    @Test
    public void mixesSpeechOverDuckedMusicWithTheHeadInFront() throws Exception {
        String music = tone("music.mp3", 2);
        String speech = tone("speech.mp3", 3);
        String mix = AppPaths.getCacheFile();
        // music 0.63, ducked to 0.28 of that while the speech plays; speech at 10dB
        String ducked = "'if(between(t\\,0.0\\,3.0)\\," + 0.28F * 0.63F + "\\," + 0.63F + ")'";
        AudioCommands.mixAudios(music, speech, "0:5.0", ducked, "10dB", mix, -1L, callback);
        await();
        assertEquals(0, code[0]);
        // The "0:5.0" range asks for five seconds of output from two seconds of music, so the mix
        // must last 5000 ms within 150 ms.
        assertEquals(5000, duration(mix), 150);

        FileUtils.copyRawFile(RuntimeEnvironment.getApplication(), R.raw.aigc_head, "aigc_head.mp3", AppPaths.getAssetDir());
        // Without this reset, await would return at once on the first call's 0.
        code[0] = Integer.MIN_VALUE;
        AudioCommands.prependHead(AppPaths.getHeadFile(), mix, "10dB", AppPaths.getMixedFile(), callback);
        await();
        assertEquals(0, code[0]);
        assertEquals(duration(mix) + duration(AppPaths.getHeadFile()), duration(AppPaths.getMixedFile()), 150);
    }

    @Test
    public void reportsAMixWhoseMusicIsMissing() throws Exception {
        String out = AppPaths.getTempDir() + "broken.mp3";
        AudioCommands.mixAudios(AppPaths.getTempDir() + "none.mp3", tone("voice.mp3", 1), "0:1.0", "0.63", "10dB", out, -1L, callback);
        await();
        assertNotEquals(0, code[0]);
        assertTrue(!new File(out).exists());
    }
}
