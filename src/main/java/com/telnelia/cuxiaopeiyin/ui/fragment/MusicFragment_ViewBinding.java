/*
 * Binds MusicFragment's list view by id from the inflated layout and clears it on unbind.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telnelia.cuxiaopeiyin.R;

public class MusicFragment_ViewBinding implements Unbinder {
    private MusicFragment target;

    public MusicFragment_ViewBinding(MusicFragment target, View source) {
        this.target = target;
        target.mMusicLv = Utils.findRequiredViewAsType(source, R.id.m_music_lv, "field 'mMusicLv'", ListView.class);
    }

    @Override
    public void unbind() {
        MusicFragment target = this.target;
        // The target field doubles as the bound flag, so a second unbind throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mMusicLv = null;
    }
}
