package com.telnelia.cuxiaopeiyin.anchor.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

/**
 * Which voices each exported file was made with, kept in the preferences as a JSON object from
 * file path to the ";"-joined voice names.
 */
public class ExportIndex {

    public static synchronized void add(String file, String anchorNames) {
        if (file == null || file.isEmpty()) {
            return;
        }
        JsonObject index;
        try {
            index = new JsonParser().parse((String) SharedPrefs.get(MyApplication.getContext(), "export_index", "{}"))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            index = new JsonObject();
        }
        index.addProperty(file, anchorNames == null ? "" : anchorNames);
        SharedPrefs.put(MyApplication.getContext(), "export_index", index.toString());
    }
}
