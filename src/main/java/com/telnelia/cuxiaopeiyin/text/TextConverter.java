package com.telnelia.cuxiaopeiyin.text;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

/**
 * Checks a text before synthesis: how many of the server's sensitive words it contains; 0 means
 * it may be synthesized.
 */
public class TextConverter {

    public static int convert(Context context, String text) throws Exception {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int found = 0;
        for (String word : RemoteConfig.getInstance(context).getSensitiveWords().split("\\|")) {
            if (!word.trim().isEmpty() && text.contains(word.trim())) {
                found++;
            }
        }
        return found;
    }
}
