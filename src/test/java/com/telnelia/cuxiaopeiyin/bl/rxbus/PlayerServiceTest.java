package com.telnelia.cuxiaopeiyin.bl.rxbus;

import static org.junit.Assert.assertEquals;

import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.telnelia.cuxiaopeiyin.AppTestBase;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The work player's playback through PlayerService on the "music" bus, as MusicPlayerActivity2
 * drives it: play a PCM work with the screen attached, then tap a lyric line.
 */
public class PlayerServiceTest extends AppTestBase {
    private final List<MediaItem> music = new ArrayList<>();

    @Subscribe(tags = {@Tag("music")}, thread = EventThread.MAIN_THREAD)
    public void onMusic(MediaItem item) {
        music.add(item);
    }

    @After
    public void tearDown() {
        RxBus.get().unregister(this);
    }

    private MediaItem last(String type) {
        MediaItem found = null;
        for (MediaItem item : music) {
            if (item.type.equals(type)) {
                found = item;
            }
        }
        return found;
    }

    @Test
    public void playsAWorkAndSeeksToATappedLyric() throws Exception {
        // one second of 16 kHz mono 16-bit PCM, as recordings are saved
        String pcm = AppPaths.getRecordDir() + "work.pcm";
        new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-f", "s16le", "-ar", "16000", "-ac", "1", pcm).inheritIO().start().waitFor();
        RxBus.get().register(this);
        Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);

        MediaItem play = new MediaItem("play_music_pcm");
        play.path = pcm;
        play.pcmMode = true;
        play.playMode = 1;
        RxBus.get().post("music", play);
        waitFor(() -> last("play_finish") != null);
        assertEquals(1000, last("play_start").duration);

        music.clear();
        MediaItem tap = new MediaItem("lrc_click");
        tap.position = 500;
        RxBus.get().post("music", tap);
        waitFor(() -> last("play_start") != null);
        // a PCM seek starts 200 ms before the tapped line
        assertEquals(300, last("play_start").position);
    }
}
