/*
 * Mutable record of one media entry, built from its path. Every other public field keeps its Java
 * default, null, 0 or false, until callers set it.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

public class MediaItem {
    public String title;
    public int duration = 0;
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

    public MediaItem(String path) {
        this.path = path;
    }
}
