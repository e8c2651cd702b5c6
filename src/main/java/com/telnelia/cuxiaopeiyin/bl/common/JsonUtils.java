package com.telnelia.cuxiaopeiyin.bl.common;

import android.util.Log;

import lib.json.core.JsonConversionException;
import lib.json.core.JsonConverter;
import lib.json.core.JsonConverterBuilder;

/**
 * Json转换工具类
 */
public class JsonUtils {
  private static JsonConverter gson = null;
  private static final String logTag = "\u8640\u8b77\u80a5\u7bb4\u60bd";

  static {
    // This runs when the class loads, while gson is still null, so the converter is built once.
    if (gson == null) {
      gson = createGson();
    }
  }

  public static JsonConverter createGson() {
    JsonConverterBuilder gsonBuilder = new JsonConverter().newBuilder();
    // Date fields are written using this pattern.
    gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
    return gsonBuilder.create();
  }

  /**
   * Returns null if the converter is missing or the conversion throws. The exception is only
   * logged.
   */
  public static String toJson(Object src) {
    String json = null;
    try {
      if (gson != null) {
        json = gson.toJson(src);
      }
    } catch (JsonConversionException e) {
      Log.e(logTag, "Bean cast Json format exception:" + e);
    }
    return json;
  }
}
