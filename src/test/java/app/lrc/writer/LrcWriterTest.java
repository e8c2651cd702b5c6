package app.lrc.writer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The subtitle writers that the TTS settings screen exports LRC files with. */
public class LrcWriterTest {
    private static final String TEXT = "你好[1秒]世界\n再见";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void timedLrcTakesThePauseOutOfTheSpreadAndAddsItBack() throws Exception {
        File file = new File(dir.getRoot(), "timed.lrc");
        LrcWriter.writeTimedLrc(file.getPath(), TEXT, 5000);
        // 4000 ms spread over 11 characters, plus the 1 s pause
        assertEquals(Arrays.asList("[00:00.272]你好世界,", "[00:04.272]再见"), lines(file));
    }

    @Test
    public void spacedLrcRepeatsTheTextPerStaveAfterTheGap() throws Exception {
        File file = new File(dir.getRoot(), "spaced.lrc");
        LrcWriter.writeSpacedLrc(file.getPath(), 2, 1f, 2f, 1f, TEXT, 20000);
        // the 1 s pause plays in each stave, so the second stave ends at 19 s, before the 1 s tail
        assertEquals(Arrays.asList("[00:00.727]你好世界", "[00:07.777]再见",
                "[00:10.727]你好世界", "[00:17.777]再见"), lines(file));
    }

    @Test
    public void lrcFileFillsTheMusicWithStavesBeforeTheCutoff() throws Exception {
        File file = new File(dir.getRoot(), "looped.lrc");
        LrcWriter.writeLrcFile(file.getPath(), 100, 1f, 2f, 1f, TEXT, 20000, 4000);
        // staves of 4 s every 6 s from 1 s, shifted by the 100 ms offset, until 19 s
        assertEquals(Arrays.asList("[00:02.100]你好世界", "[00:04.293]再见",
                "[00:08.100]你好世界", "[00:10.293]再见",
                "[00:14.100]你好世界", "[00:16.293]再见"), lines(file));
    }
}
