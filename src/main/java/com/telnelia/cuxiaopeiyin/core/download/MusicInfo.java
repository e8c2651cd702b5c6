/*
 * A background-music row: where it comes from (bundled, local file or the store), where it is
 * kept, and, for a store item being downloaded, its download state and progress.
 */
package com.telnelia.cuxiaopeiyin.core.download;

import java.io.Serializable;

/**
 * 背景音乐
 */
public class MusicInfo implements Serializable {

    public enum Source {
        Raw, Local, Store
    }

    public enum State {
        Waiting, Downloading, Paused, Failed, Finished
    }

    public String id = "";
    public String name = "";
    public String title = "";
    public String artist = "";
    public String url = "";
    public String path = "";
    public String fileName = "";
    public String format = "";
    public String localPath = "";
    public String localUrl = "";
    public String sourceHost = "";
    public String size = "";
    public String sizeMb = "";
    public int score;
    public int price;
    public Source type = Source.Store;
    public State state = State.Waiting;
    public long progress;
    public long total;
}
