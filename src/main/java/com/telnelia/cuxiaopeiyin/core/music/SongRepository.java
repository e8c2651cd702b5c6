package com.telnelia.cuxiaopeiyin.core.music;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.storage.db.DbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The background music the user can pick: the bundled free music and the music imported from the
 * device (local songs), and the music downloaded from the online store (online songs).
 */
public class SongRepository {
    private static SongRepository instance;
    private final Context context;
    private ArrayList<MusicInfo> localSongs;

    private SongRepository(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SongRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SongRepository(context);
        }
        return instance;
    }

    /**
     * "免费音乐" (the bundled music) first, then the imported music.
     */
    public synchronized ArrayList<MusicInfo> getLocalSongs() {
        if (localSongs == null) {
            localSongs = new ArrayList<>();
            MusicInfo free = new MusicInfo();
            free.name = "免费音乐";
            free.title = free.name;
            free.fileName = "diamond.mp3";
            free.path = AppPaths.getMusicDir() + "diamond.mp3";
            free.url = "https://audio.example/audio/diamond.mp3";
            free.type = MusicInfo.Source.Raw;
            free.state = MusicInfo.State.Finished;
            localSongs.add(free);
            localSongs.addAll(DbHelper.getInstance(context).getAll());
        }
        return new ArrayList<>(localSongs);
    }

    /**
     * The store music whose download is complete, by file name.
     */
    public ArrayList<MusicInfo> getOnlineSongs() {
        ArrayList<MusicInfo> songs = new ArrayList<>();
        File[] files = new File(AppPaths.getDownloadDir()).listFiles();
        if (files == null) {
            return songs;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.length() > 0) {
                MusicInfo music = new MusicInfo();
                music.name = file.getName();
                music.title = music.name;
                music.fileName = music.name;
                music.path = file.getAbsolutePath();
                music.type = MusicInfo.Source.Store;
                music.state = MusicInfo.State.Finished;
                songs.add(music);
            }
        }
        return songs;
    }

    /**
     * Forgets the local list, so the next read sees newly imported music.
     */
    public synchronized void reload() {
        localSongs = null;
    }
}
