/*
 * Serialises objects to JSON through one shared Gson instance built when the class loads, with
 * dates written as year-month-day hours:minutes:seconds.
 */
package com.telnelia.cuxiaopeiyin.bl.common;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

/**
 * Json转换工具类
 */
public class JsonUtils {
  private static Gson gson = null;
  private static final String logTag = "\u8640\u8b77\u80a5\u7bb4\u60bd";

  static {
    if (gson == null) {
      gson = createGson();
    }
  }

  public static Gson createGson() {
    GsonBuilder gsonBuilder = new Gson().newBuilder();
    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
    return gsonBuilder.create();
  }

  public static String toJson(Object src) {
    // Stays null when Gson is missing or throws JsonIOException, which is logged rather than
    // rethrown, so callers must handle a null result.
    String json = null;
    try {
      if (gson != null) {
        json = gson.toJson(src);
      }
    } catch (JsonIOException e) {
      Log.e(logTag, "Bean cast Json format exception:" + e);
    }
    return json;
  }
}
