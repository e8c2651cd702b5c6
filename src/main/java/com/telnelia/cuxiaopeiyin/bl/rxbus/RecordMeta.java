/*
 * Mutable holder that pairs a record path with an index, a display name and a SongInfo. Only path
 * is set by the constructor, and index is public with a getter but no setter.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

import com.telnelia.cuxiaopeiyin.api.user.SongInfo;

public class RecordMeta {
    public String path;
    public int index;

    private SongInfo song;

    private String name;

    public RecordMeta(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }



    public int getIndex() {
        return index;
    }

    public void setSong(SongInfo song) {
        this.song = song;
    }

    public String getName() {
        return name;
    }

    public SongInfo getSong() {
        return song;
    }
}
