package com.telnelia.cuxiaopeiyin.bl.bizinterface.model;

import java.io.Serializable;

/**
 * One piece of online background music: id, name, URL, price score and size in MB.
 */
public class BgMusicItem implements Serializable {
    public String id = "";
    public String name = "";
    public String url = "";
    public String score = "0";
    public String size = "";
    public String path = "";

    /**
     * The free music bundled with the app, listed first in the free category.
     */
    public static BgMusicItem bundledFreeMusic() {
        BgMusicItem item = new BgMusicItem();
        item.id = "0";
        item.name = "免费音乐";
        item.url = "https://audio.example/audio/diamond.mp3";
        item.score = "0";
        item.size = "0.5";
        return item;
    }
}
