package com.telnelia.cuxiaopeiyin.bl.common;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件工具类: checks, copies, writes, deletes, listings and free-space queries on local files.
 * Paths are plain strings; a directory path may end with "/".
 */
public class FileUtils {

    // ========== checks ==========

    public static boolean exists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    public static boolean isFileExists(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }



    /**
     * An existing file that is not empty.
     */
    public static boolean isValidFile(String path) {
        return isFileExists(path) && new File(path).length() > 0;
    }

    /**
     * A path that is not empty and names an existing file.
     */
    public static boolean isValid(String path) {
        return isFileExists(path);
    }

    public static boolean isEmpty(String path) {
        return path == null || path.trim().isEmpty();
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static long getFileLength(Context context, String path) {
        return path == null ? 0 : new File(path).length();
    }

    public static long getFileSize(Context context, String path) {
        return getFileLength(context, path);
    }

    /**
     * Play length of an audio file in milliseconds; 0 when it can't be read.
     */
    public static long getDuration(Context context, String path) {
        if (!isValidFile(path)) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // ========== names ==========

    /**
     * Replaces the characters a file name may not hold with "_".
     */
    public static String sanitize(String name) {
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
    }

    /**
     * Default base name of an exported work: "配音" and the time.
     */
    public static String getOutputName() {
        return "配音" + TimeUtils.getTimestamp();
    }

    /**
     * Name for a work of a recording group, used when a work is renamed after a failed export.
     */
    public static String getGroupName(String groupId) {
        return groupId == null || groupId.isEmpty() ? "配音作品" : "配音作品" + groupId;
    }


    // ========== directories and listings ==========

    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureDir(String path) {
        return createDir(path);
    }

    /**
     * The files directly in a directory, in name order; for a path that is a file name prefix
     * (".../seg"), the files of its directory whose names start with it.
     */
    public static List<File> listFiles(String path) {
        List<File> result = new ArrayList<>();
        if (path == null) {
            return result;
        }
        File dir = new File(path);
        String prefix = "";
        if (!dir.isDirectory()) {
            prefix = dir.getName();
            dir = dir.getParentFile();
        }
        if (dir == null || !dir.isDirectory()) {
            return result;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(prefix)) {
                result.add(file);
            }
        }
        return result;
    }


    // ========== copies ==========

    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies source to target; false when the copy fails.
     */
    public static boolean copyFile(String source, String target) {
        try {
            copyFile(new File(source), new File(target));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copy(String source, String target) {
        return copyFile(source, target);
    }

    /**
     * Copies a raw resource into dir under the given name, once: an existing file is kept.
     */
    public static void copyRawFile(Context context, int resId, String name, String dir) {
        File target = new File(dir, name);
        if (target.exists() && target.length() > 0) {
            return;
        }
        createDir(dir);
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
        } catch (IOException | RuntimeException e) {
            target.delete();
        }
    }



    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    // ========== writes ==========

    /**
     * Writes text to a file, appending or replacing; the parent directory is created first.
     */
    public static boolean writeFile(String path, String data, boolean append) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(data == null ? "" : data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    // ========== deletes ==========

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static boolean deleteDir(String path) {
        return delete(path);
    }

    /**
     * Empties a directory and keeps it.
     */
    public static void clearDir(String path) {
        File[] files = path == null ? null : new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Drops the raw PCM file of the last synthesis, so the next one starts empty.
     */
    public static void deleteRawPcm(String rawPath) {
        deleteFile(rawPath);
    }

    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    // ========== storage space ==========

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }



    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }


    public static long getAvailableBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (RuntimeException e) {
            return new File(path).getUsableSpace();
        }
    }

    public static long getAvailableBytes() {
        return getAvailableBytes(getSdCardPath());
    }

    public static long getAvailableSpace(String path) {
        return getAvailableBytes(path);
    }


    public static long toMegabytes(long bytes) {
        return bytes / (1024L * 1024L);
    }

    /**
     * Room on the storage for size more bytes, keeping 10 MB free.
     */
    public static boolean checkSpace(long size) {
        return isStorageReady() && getAvailableBytes() - size > 10L * 1024L * 1024L;
    }

    /**
     * Room for size more bytes where path lives.
     */
    public static boolean checkQuota(String path, long size) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && getAvailableBytes(dir.getAbsolutePath()) > size;
    }
}
