/*
 * Fetches the text template categories (1026) as a TextSamplesType, the way TextSamplesLoader
 * fetches the templates.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamplesType;

/**
 * Loads the template categories and keeps only the Context given to the constructor, in the
 * inherited mContext, which load passes on.
 */
public class TextSamplesTypeLoader extends BaseRequest {

    public TextSamplesTypeLoader(Context context) {
        mContext = context;
    }

    public interface Callback {
        void onSuccess(TextSamplesType textSamplesType);

        void onFailed(String info);
    }

    /**
     * Passes "1026" and TextSamplesType.class to TextSamplesLoader.load, which runs the request on
     * a new thread, so both callbacks arrive on that thread and not on the caller's.
     */
    public void load(final Callback callback) {
        TextSamplesLoader.load(mContext, "1026", TextSamplesType.class, new TextSamplesLoader.Result<TextSamplesType>() {
            @Override
            public void onSuccess(TextSamplesType body) {
                callback.onSuccess(body);
            }

            @Override
            public void onFailed(String info) {
                callback.onFailed(info);
            }
        });
    }
}
