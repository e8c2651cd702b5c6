/*
 * Mutable holder that pairs a record path with an index, a display name and a DensityProvider. Only path
 * is set by the constructor, and index is public with a getter but no setter.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;

public class RecordMeta {
    public String path;
    public int index;

    private DensityProvider song;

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

    public void setSong(DensityProvider song) {
        this.song = song;
    }

    public String getName() {
        return name;
    }

    public DensityProvider getSong() {
        return song;
    }
}
