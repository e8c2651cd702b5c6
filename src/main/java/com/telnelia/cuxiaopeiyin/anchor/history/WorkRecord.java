package com.telnelia.cuxiaopeiyin.anchor.history;

import java.io.File;
import java.io.Serializable;

/**
 * One work: a synthesized or recorded text with its voice, music and mix settings, the files made
 * from it, and its sale and export state. It is passed between screens as a Serializable extra and
 * saved by WorkRepository.
 */
public class WorkRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    // identity
    public int id;
    public String fileId = "";
    public String recordId = "";
    public String taskId = "";
    public String fileTag = "";
    /** 3 = own recording, 5 = finished sample. */
    public int type;
    public int sourceType;
    public int state;
    public int versionCode;
    public String createTime = "";
    public String groupId = "";

    // text
    /** Null until a recording, a sample or a rename names the work (MyRecordFragment: a named work skips the text scan). */
    public String title;
    /** The text of the work (its lyric). */
    public String text = "";
    public String remark = "";
    public String author = "";
    public String sourceName = "";
    /** Length of the text in characters. */
    public int length;

    // voice
    public String anchorId = "";
    public String anchorIds = "";
    /** Name of the voice (for several voices, of the current one). */
    public String anchorName = "";
    public String anchorNames = "";
    public String voice = "";
    public String voiceStyle = "";
    public String speed = "";
    public String pitch = "";
    public int anchorType;
    public String icon = "";
    public String coverUrl = "";

    // music and mix settings
    public String musicName = "";
    public String bgmUrl = "";
    public String backgroundMusic = "";
    public String volume = "";
    public String textVolume = "";
    public String musicVolume = "";
    public int loopCount;
    public int loopToMusicEnd;
    public int duckMusic;
    public int startDelay;
    public int interval;
    public int endDelay;
    public int offsetA;
    public int offsetB;

    // files and URLs
    public String fileName = "";
    public String outputName;
    public String outputFile = "";
    public String path = "";
    public String filePath1 = "";
    public String filePath2 = "";
    public String filePath3 = "";
    public String sourcePath = "";
    /** Local copy of the work's audio (its exported file when there is one). */
    public String cachePath = "";
    public String ttsPath = "";
    public String shareUrl = "";
    public String mixPath = "";
    public String oldMixPath = "";
    public String playPath = "";
    public String exportPath = "";
    public String lrcPath = "";
    public String plainLrcPath = "";
    public String url = "";
    public String audioUrl = "";
    public String mp3Url = "";
    public String markedUrl = "";
    public String lrcUrl = "";
    /** Remote URL of the work's audio. */
    public String isRemote = "";
    /** Link copied for a paid work. */
    public String isPaid = "";
    public long duration;
    public long speechDuration;
    public String durationSecs = "";

    // sale, payment and export state
    public int price;
    public int fee;
    public int paidCoins;
    public int position;
    public int vipLevel;
    public String payResult = "";
    public boolean free;
    public boolean isFree;
    public boolean charged;
    public boolean paid;
    public boolean cashPay;
    /** Bought, or free for members. */
    public boolean purchased;
    public boolean isLocked;
    public boolean isChecked;
    public boolean isSaved;
    public boolean exported;
    public boolean isLocal;
    public boolean external;
    public boolean downloaded;
    public boolean enabled;

    // synthesis progress
    public boolean isCached;

    /**
     * The stored file name, or the last part of path when none was stored.
     */
    public String getFileName() {
        if (fileName != null && !fileName.isEmpty()) {
            return fileName;
        }
        return path == null ? "" : new File(path).getName();
    }

    /**
     * Size in bytes of the file at path; 0 when there is none.
     */
    public long getSize() {
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Where the speech starts in the mix, in milliseconds.
     */
    public long getOffset() {
        return startDelay * 1000L;
    }

    public String getPath() {
        return path;
    }

    public int getPrice() {
        return price;
    }
}
