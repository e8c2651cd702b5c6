/*
 * Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.MediaInformation (4.3, duration as Long
 * milliseconds), read from ffprobe's JSON.
 */
package com.arthenica.mobileffmpeg;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInformation {

    private final JSONObject format;

    private MediaInformation(JSONObject format) {
        this.format = format;
    }

    static MediaInformation from(String json) {
        try {
            JSONObject format = new JSONObject(json).optJSONObject("format");
            return format == null ? null : new MediaInformation(format);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Duration in milliseconds, or null when ffprobe gave none.
     */
    public Long getDuration() {
        String seconds = format.optString("duration", "");
        try {
            return seconds.isEmpty() ? null : Math.round(Double.parseDouble(seconds) * 1000);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
