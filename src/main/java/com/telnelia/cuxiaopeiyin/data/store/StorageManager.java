package com.telnelia.cuxiaopeiyin.data.store;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Chooses the app's storage root: "cuxiaopeiyin/" on the shared external storage when it can be
 * written, else the app's own external files folder, else its internal files folder.
 */
public class StorageManager {
    private static StorageManager instance;

    /** The root folder, ending with "/"; empty until init. */
    public static String storageDir = "";
    public String dirPath = "";

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        String root = null;
        File shared = new File(Environment.getExternalStorageDirectory(), "cuxiaopeiyin");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && (shared.isDirectory() || shared.mkdirs()) && shared.canWrite()) {
            root = shared.getAbsolutePath();
        }
        if (root == null && context != null) {
            File own = context.getExternalFilesDir(null);
            if (own != null && (own.isDirectory() || own.mkdirs())) {
                root = own.getAbsolutePath();
            } else {
                root = context.getFilesDir().getAbsolutePath();
            }
        }
        if (root == null) {
            return;
        }
        storageDir = root.endsWith("/") ? root : root + "/";
        getInstance().dirPath = storageDir;
    }

    public boolean isReady() {
        return !dirPath.isEmpty() && new File(dirPath).isDirectory();
    }
}
