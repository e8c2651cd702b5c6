/*
 * Builds the settings for mixing synthesized speech with background music. createMixConfig turns
 * the user's options into an immutable MixConfig, and the fade helpers map a volume ratio to a
 * fade type code. buildMixParams writes the request body as a JsonObject, with the URLs at the top
 * level and the timing and volume values under "advance". Every function is static and keeps no
 * state, so they can be called in any order.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import com.google.gson.JsonObject;

final class MixParams {
    /**
     * Seconds of music before and after the speech when the text brings no pause of its own.
     */
    private static final int DEFAULT_MUSIC_SECONDS = 2;

    /**
     * An immutable snapshot of mix options; values come only through createMixConfig, because the
     * constructor is private.
     */
    static final class MixConfig {
        final int loopCount;
        final int beforeTime;
        final int afterTime;
        final int intervalTime;
        final boolean fixedLength;
        final boolean keepLength;
        final float volumeRatio;

        private MixConfig(int loopCount, int beforeTime, int afterTime,
                          int intervalTime, boolean fixedLength,
                          boolean keepLength, float volumeRatio) {
            this.loopCount = loopCount;
            this.beforeTime = beforeTime;
            this.afterTime = afterTime;
            this.intervalTime = intervalTime;
            this.fixedLength = fixedLength;
            this.keepLength = keepLength;
            this.volumeRatio = volumeRatio;
        }

        /**
         * Returns true only for a single loop without fixed length, no source text, zero text
         * volume, beforeText 0 and afterText 1. The other stored fields play no part in the
         * result.
         */
        boolean isPlainTrack(boolean hasSourceText, float textVolume, float beforeText,
                             float afterText) {
            return !hasSourceText
                    && loopCount == 1
                    && !fixedLength
                    && textVolume == 0f
                    && beforeText == 0f
                    && afterText == 1f;
        }
    }

    static MixConfig createMixConfig(boolean hasMusic, int loopTime,
                                     int beforeTextTime, int afterTextTime,
                                     int textInterval, boolean fixedLength,
                                     boolean keepLength, float musicVolume) {
        // Without music, the fixed-length and keep-length flags are forced off and the volume
        // ratio is set to 0, whatever values were passed.
        if (!hasMusic) {
            return new MixConfig(loopTime, beforeTextTime, afterTextTime, textInterval, false, false, 0f);
        }
        // With fixed length the interval is dropped to 0, so textInterval 500 with fixedLength
        // true stores 0.
        return new MixConfig(loopTime, beforeTextTime, afterTextTime,
                fixedLength ? 0 : textInterval, fixedLength, keepLength, musicVolume);
    }

    /**
     * Default lead silence, in whole seconds, before the speech when music is on. A text that
     * already opens with its own pause marker (startTime above 0) gets no extra lead.
     */
    static int offsetForStart(float startTime) {
        return startTime > 0f ? 0 : DEFAULT_MUSIC_SECONDS;
    }

    /**
     * Default music tail, in whole seconds, after the last speech loop. A text that already ends
     * with its own pause marker (endTime above 0) gets no extra tail.
     */
    static int durationForEnd(float endTime) {
        return endTime > 0f ? 0 : DEFAULT_MUSIC_SECONDS;
    }

    static int getTextFadeType(float volumeRatio) {
        // Any positive ratio gives 0; a ratio of 0 or below gives 2 here for text, and 1 in the
        // music helper below.
        return volumeRatio > 0f ? 0 : 2;
    }

    static int getMusicFadeType(float volumeRatio) {
        return volumeRatio > 0f ? 0 : 1;
    }

    static JsonObject buildMixParams(String musicUrl, String textUrl, int loopTime,
                                     float beforeTextTime, float textInterval,
                                     float afterTextTime, float textVolume,
                                     float musicVolume, boolean fixedLength) {
        JsonObject root = new JsonObject();
        root.addProperty("musicUrl", musicUrl);
        root.addProperty("textUrl", textUrl);
        JsonObject advance = new JsonObject();
        advance.addProperty("loopTime", loopTime);
        advance.addProperty("beforeTextTime", beforeTextTime);
        advance.addProperty("afterTextTime", afterTextTime);
        advance.addProperty("textInterval", textInterval);
        // Music start and end times are written only when a music URL is present, so a text-only
        // request leaves them out.
        if (musicUrl != null && !musicUrl.isEmpty()) {
            advance.addProperty("musicStartTime", 0);
            advance.addProperty("musicEndTime", -1);
        }
        advance.addProperty("textVolumeRatio", textVolume);
        advance.addProperty("musicVolumeRatio", musicVolume);
        // bgMusicLow is the inverse of fixedLength: 0 when the length is fixed, 1 otherwise.
        advance.addProperty("bgMusicLow", fixedLength ? 0 : 1);
        root.add("advance", advance);
        return root;
    }
}
