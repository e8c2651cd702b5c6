/*
 * Wraps Glide in a small builder: each with or getInstance call makes a fresh loader, placeholder
 * and load store state on it, and into turns that state into RequestOptions and starts the
 * request. The state stays on the loader across into calls until reset clears it.
 */
package com.telnelia.cuxiaopeiyin.bl.common;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads a picture (URL, file path or resource id) into an ImageView through Glide:
 * with(ctx), optionally placeholder(..), load(source), into(view). reset() forgets the last
 * source and placeholders.
 */
public class ImageLoader {
    private final Context context;
    private Object source;
    private int placeholder;
    private int error;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public static ImageLoader getInstance(Context context) {
        return with(context);
    }

    public ImageLoader reset() {
        source = null;
        placeholder = 0;
        error = 0;
        return this;
    }

    public ImageLoader placeholder(int resId) {
        // One id serves as both the loading image and the error image.
        return placeholder(resId, resId);
    }

    public ImageLoader placeholder(int resId, int errorResId) {
        placeholder = resId;
        error = errorResId;
        return this;
    }

    public ImageLoader load(Object source) {
        this.source = source;
        return this;
    }

    public void into(ImageView view) {
        RequestOptions options = new RequestOptions();
        // A resource id of 0 counts as unset, so no option is added and Glide keeps its default.
        if (placeholder != 0) {
            options = options.placeholder(placeholder);
        }
        if (error != 0) {
            options = options.error(error);
        }
        // The source stays an Object, and Glide picks how to load it by its runtime type.
        RequestBuilder<android.graphics.drawable.Drawable> request = Glide.with(context).load(source);
        request.apply(options).into(view);
    }
}
