package com.telnelia.cuxiaopeiyin.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the music on the device through the media store: title, file path and size of each
 * track whose file is there.
 */
public class MusicLoader {

    public static class Track {
        public String title = "";
        public String path = "";
        public long size;
    }

    public static List<Track> getLocalMusic(Context context) {
        List<Track> tracks = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Audio.Media.TITLE)) {
            if (cursor == null) {
                return tracks;
            }
            while (cursor.moveToNext()) {
                Track track = new Track();
                track.title = cursor.getString(0) == null ? "" : cursor.getString(0);
                track.path = cursor.getString(1) == null ? "" : cursor.getString(1);
                track.size = cursor.getLong(2);
                if (!track.path.isEmpty() && new File(track.path).isFile()) {
                    tracks.add(track);
                }
            }
        } catch (RuntimeException e) {
            // No access to the media store: no tracks.
        }
        return tracks;
    }
}
