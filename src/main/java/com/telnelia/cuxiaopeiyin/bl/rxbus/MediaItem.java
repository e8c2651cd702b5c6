/*
 * Mutable record of one media entry, built from its event type on the "music" tag; path is the
 * local file to play. Every other public field keeps its Java default, null, 0 or false, until
 * callers set it.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

public class MediaItem {
    public String title;
    public long duration = 0;
    public String artist;
    public String album;
    public String path;
    public String lyrics;
    public boolean selected;
    public boolean visible;
    public boolean enabled;
    public String coverUrl;
    public int count;
    public int position;
    public boolean registered = false;
    /** Event name on the "music" tag, e.g. "play_music_pcm", "play_start". */
    public String type;
    /** Local copy, alternative (next) path and remote url of the audio to play. */
    public String localPath;
    public String altPath;
    public String url;
    public String uploadId;
    public boolean pcmMode;
    public int playMode;
    public boolean pendingDestroy;
    public boolean sourceUrl;
    public boolean mixReady;
    public int volume;
    public int startOffset;

    public MediaItem(String type) {
        this.type = type;
    }
}
