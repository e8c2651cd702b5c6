/*
 * Keeps a small on-disk JSON cache of anchor data in one directory: a catalog of anchor types and
 * anchors, one anchor list per numeric category, and a shared version number. Every method that
 * touches the files holds one class-wide lock, so all instances serialize their reads and writes.
 * Writes go through a temp file that is renamed into place, and reads turn any I/O or parse
 * failure into null. The version gates entries: putCatalog raises it after a successful write,
 * while categories are stored or returned only when they carry exactly the current version.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class AnchorResourceCache {

    /**
     * Static, so every cache instance, even over different directories, shares this one lock.
     */
    private static final Object LOCK = new Object();

    private final File directory;

    private final com.google.gson.Gson gson =
            new com.google.gson.Gson();
    /**
     * Highest version seen in memory; getVersion only ever raises it from version.json, so a
     * lowered or deleted file can't move it back.
     */
    private int version;

    AnchorResourceCache(File directory) {
        this.directory = directory;
    }

    /**
     * Returns the stored catalog only if it passes validation and its version is at least the one
     * asked for; e.g. asking for 5 with a stored 4 gives null.
     */
    Catalog getCatalog(int version) {
        synchronized (LOCK) {
            Catalog catalog = read("catalog.json", Catalog.class);
            if (!validCatalog(catalog) || catalog.version < version) {
                return null;
            }

            return catalog;
        }
    }

    List<AnchorDetail> getCategory(String categoryId, int version) {
        synchronized (LOCK) {
            // The digits-only check keeps the id usable as part of a file name in the cache
            // directory.
            if (version != getVersion() || categoryId == null
                    || !categoryId.matches("[0-9]+")) {
                return null;
            }

            Category category = read("category-" + categoryId + ".json", Category.class);
            // A category written under an older version is ignored once the version has moved on.
            return category != null && category.version == version
                    && validAnchors(category.anchors)
                    ? category.anchors
                    : null;
        }
    }

    int getVersion() {
        synchronized (LOCK) {
            Integer version = read("version.json", Integer.class);
            if (version != null) {
                this.version = Math.max(this.version, version);
            }

            return this.version;
        }
    }

    boolean putCatalog(
            int version,
            AnchorTypes types,
            List<AnchorDetail> anchors) {
        synchronized (LOCK) {
            Catalog catalog = new Catalog();
            catalog.version = version;
            catalog.types = types;
            catalog.anchors = anchors;
            // Rejects catalogs older than the current version; an equal version may be rewritten.
            if (version < getVersion() || !validCatalog(catalog)
                    || !write("catalog.json", catalog)) {
                return false;
            }

            updateVersion(version);
            return true;
        }
    }

    boolean putCategory(String categoryId, int version,
                        List<AnchorDetail> anchors) {
        synchronized (LOCK) {
            if (version != getVersion() || categoryId == null
                    || !categoryId.matches("[0-9]+")
                    || !validAnchors(anchors)) {
                return false;
            }

            Category category = new Category();
            category.version = version;
            category.anchors = anchors;
            return write("category-" + categoryId + ".json", category);
        }
    }

    void updateVersion(int version) {
        synchronized (LOCK) {
            // Moves only forward, so version.json is rewritten only when the new value is higher;
            // the in-memory value is raised whether or not the file write succeeds.
            if (version > getVersion()) {
                this.version = version;
                write("version.json", version);
            }
        }
    }

    /**
     * Returns null for a missing file, unreadable content or a JSON mismatch.
     */
    private <T> T read(String name, Class<T> type) {
        try (Reader reader = new InputStreamReader(
                new FileInputStream(new File(directory, name)),
                StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private boolean validAnchors(List<AnchorDetail> anchors) {
        if (anchors == null) {
            return false;
        }

        for (AnchorDetail detail : anchors) {
            if (detail == null || detail.getAnchor() == null
                    || detail.getAnchor().getId() == null
                    || detail.getAnchor().getName() == null
                    || detail.getSample() == null) {
                return false;
            }
        }

        return true;
    }

    private boolean validCatalog(Catalog catalog) {
        // An empty type list or an empty anchor list counts as invalid here, unlike validAnchors,
        // which accepts an empty list.
        if (catalog == null || catalog.types == null
                || catalog.types.getItems() == null
                || catalog.types.getItems().isEmpty()
                || !validAnchors(catalog.anchors)
                || catalog.anchors.isEmpty()) {
            return false;
        }

        for (AnchorTypes.ItemsBean item : catalog.types.getItems()) {
            if (item == null || item.getId() == null
                    || item.getName() == null
                    || item.getType() == null) {
                return false;
            }
        }

        return true;
    }

    private boolean write(String name, Object value) {
        File file = new File(directory, name);
        File temp = new File(directory, name + ".tmp");
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }

            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                gson.toJson(value, writer);
            }

            // Writing to a temp file first means a failed write leaves the previous file intact.
            if (temp.renameTo(file)) {
                return true;
            }

            // When the rename can't replace an existing file, the old one is deleted and the
            // rename retried.
            return file.isFile() && file.delete() && temp.renameTo(file);
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            // Removes any leftover temp file; after a successful rename there is none.
            temp.delete();
        }
    }

    static final class Catalog {

        int version;

        AnchorTypes types;

        List<AnchorDetail> anchors;

    }

    private static final class Category {

        int version;

        List<AnchorDetail> anchors;

    }

}
