package com.telnelia.cuxiaopeiyin.util;

import android.content.Context;
import android.widget.ImageView;

import com.telnelia.cuxiaopeiyin.bl.common.ImageLoader;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;

/**
 * Shows a voice's avatar: its bundled picture when it has one, else its icon URL from the
 * catalogue.
 */
public class AvatarLoader {

    public static void load(Context context, ImageView view, Anchor anchor) {
        if (view == null || anchor == null) {
            return;
        }
        if (anchor.getIcon() > 0) {
            view.setImageResource(anchor.getIcon());
            return;
        }
        String url = anchor.getDetail() == null || anchor.getDetail().getAnchor() == null
                ? "" : anchor.getDetail().getAnchor().getIcon();
        ImageLoader.with(context).load(url).into(view);
    }
}
