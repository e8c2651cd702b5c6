package com.telnelia.cuxiaopeiyin.api.user;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRepository;

/**
 * The work being played or just exported; handing one over keeps it in the works list.
 */
public class MusicController {
    private static MusicController instance;
    private final Context context;
    private WorkRecord current;

    private MusicController(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MusicController getInstance(Context context) {
        if (instance == null) {
            instance = new MusicController(context);
        }
        return instance;
    }

    /**
     * The saved work with that file id, or a new one carrying it.
     */
    public WorkRecord createSong(String fileId) {
        for (WorkRecord record : WorkRepository.getInstance(context).getRecords()) {
            if (fileId != null && fileId.equals(record.fileId)) {
                return record;
            }
        }
        WorkRecord song = new WorkRecord();
        song.fileId = fileId == null ? "" : fileId;
        return song;
    }

    public void setSong(WorkRecord song) {
        current = song;
        WorkRepository.getInstance(context).save(song);
    }

    public void startPlay(WorkRecord song) {
        setSong(song);
    }
}
