package com.telnelia.cuxiaopeiyin.ui.fragment;

import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;

/**
 * Multi-voice row speech: holds the screen that is asked for the next row (playNext); stopAll
 * stops the row being spoken.
 */
public class SpeechController {

    /**
     * Called when the row being spoken has ended and the next one may start.
     */
    public interface SpeechListener {
        void playNext();
    }

    private final SpeechListener listener;

    public SpeechController(SpeechListener listener) {
        this.listener = listener;
    }

    public void stopAll() {
        MediaPlayerUtils.release();
    }
}
