package com.telnelia.cuxiaopeiyin.member.AudioEffects;

import android.view.View;

/**
 * Hears taps inside an anchor row (preview, favourite, emotion, use); the view tells which one.
 */
public interface OnAnchorPlayListener {
    void play(View v, int position);
}
