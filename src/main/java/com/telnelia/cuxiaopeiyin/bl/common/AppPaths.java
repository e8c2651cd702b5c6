package com.telnelia.cuxiaopeiyin.bl.common;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.data.store.StorageManager;

import java.io.File;

/**
 * The app's folder layout under the storage root. Folder getters end with "/", so a file name can
 * be appended directly; each folder is created when it is asked for.
 */
public class AppPaths {

    // ========== root ==========

    public static String getRootDir() {
        if (StorageManager.storageDir == null || StorageManager.storageDir.isEmpty()) {
            StorageManager.init(MyApplication.getContext());
        }
        if (StorageManager.storageDir == null || StorageManager.storageDir.isEmpty()) {
            // No context yet: a folder under the temporary directory keeps paths usable.
            return dir(System.getProperty("java.io.tmpdir") + "/cuxiaopeiyin/");
        }
        return dir(StorageManager.storageDir);
    }

    public static String getRootPath() {
        return getRootDir();
    }



    public static String getBasePath() {
        return getRootDir();
    }

    public static String getBaseDir() {
        return getRootDir();
    }

    public static String getAppDir() {
        return getRootDir();
    }

    // ========== folders ==========

    public static String getSamplesDir() {
        return dir(getRootDir() + "samples/");
    }

    public static String getMusicDir() {
        return dir(getRootDir() + "music/");
    }

    public static String getDownloadDir() {
        return dir(getRootDir() + "download/");
    }

    public static String getCacheDir() {
        return dir(getRootDir() + "cache/");
    }

    public static String getTempDir() {
        return dir(getRootDir() + "temp/");
    }

    public static String getLogDir() {
        return dir(getRootDir() + "log/");
    }

    public static String getLrcDir() {
        return dir(getRootDir() + "lrc/");
    }

    public static String getQrDir() {
        return dir(getRootDir() + "qr/");
    }

    public static String getUserDir() {
        return dir(getRootDir() + "user/");
    }

    public static String getDataDir() {
        return dir(getRootDir() + "data/");
    }

    /** Exported works. */
    public static String getExportDir() {
        return dir(getRootDir() + "works/");
    }

    /** Microphone recording segments: RecordService writes them where RecordActivity plays and merges them. */
    public static String getRecordDir() {
        return getSavePath();
    }

    /** Segments of a recording being made on the recording screen. */
    public static String getSavePath() {
        return dir(getRootDir() + "record/save/");
    }

    public static String getMixDir() {
        return dir(getRootDir() + "mix/");
    }


    public static String getAssetDir() {
        return dir(getRootDir() + "asset/");
    }

    public static String getResourceDir() {
        return dir(getRootDir() + "resource/");
    }

    public static String getSaveDir() {
        return dir(getRootDir() + "save/");
    }

    /** Free material, e.g. the ".delay/" silences. */
    public static String getFreeSaveDir() {
        return dir(getRootDir() + "free/");
    }

    public static String getDbDirectory() {
        return dir(getRootDir() + "db/");
    }

    public static String getReleasePath() {
        return dir(getRootDir() + "release/");
    }

    /** Downloaded speech segments of the current synthesis. */
    public static String getTtsCacheDir() {
        return dir(getRootDir() + "tts/");
    }

    // ========== files ==========

    /** Folder of the speech segment files: prefix + "." + index + ".mp3". */
    public static String getFilePrefix() {
        return getTtsCacheDir();
    }


    /** Raw recording; ".pcm" is added for its PCM form. */
    public static String getRawAudioPath() {
        return getRootDir() + "raw";
    }

    /** The speech of the work being mixed. */
    public static String getCacheFile() {
        return getTempDir() + "cache.mp3";
    }

    /** The speech before the head clip is put in front of it. */
    public static String getSpeechFile() {
        return getTempDir() + "speech.mp3";
    }

    /** The mix of speech and music. */
    public static String getMixedFile() {
        return getTempDir() + "mixed.mp3";
    }

    public static String getConcatFile() {
        return getTempDir() + "concat.mp3";
    }

    /** Head clip put in front of AI-marked speech. */
    public static String getHeadFile() {
        return getAssetDir() + "aigc_head.mp3";
    }

    public static String getTempPath() {
        return getTempDir() + "temp.mp3";
    }

    public static String getCachePath() {
        return getCacheDir() + "cache.data";
    }

    public static String getTempQrPath() {
        return getQrDir() + "qr.png";
    }

    public static String getRecordSamplesPath() {
        return getRootDir() + "record_samples.data";
    }

    public static String getRecordSamplesTypePath() {
        return getRootDir() + "record_samples_type.data";
    }

    public static String getTextSamplesPath() {
        return getRootDir() + "text_samples.data";
    }

    public static String getTextSamplesTypePath() {
        return getRootDir() + "text_samples_type.data";
    }

    public static String getCouponFilePath() {
        return getRootDir() + "coupon.data";
    }

    public static String getChargeCachePath() {
        return getRootDir() + "charge_cache.data";
    }

    public static String getConsumeCachePath() {
        return getRootDir() + "consume_cache.data";
    }

    /**
     * Local file for a remote URL: the download folder plus the URL's last part.
     */
    public static String toLocalPath(String url) {
        String name = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        return getDownloadDir() + (query >= 0 ? name.substring(0, query) : name);
    }

    /**
     * A path that names an existing file or folder.
     */
    public static boolean checkPath(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    private static String dir(String path) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return path;
    }
}
