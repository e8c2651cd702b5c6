package com.telnelia.cuxiaopeiyin.Callback.context;

import android.content.Context;
import android.content.res.Resources;

/**
 * Mix-in for classes that work with a context: system services and resources come from it.
 */
public interface ContextProvider {
    Context getContext();

    default Object getService(Class clazz) {
        return getContext().getSystemService(clazz);
    }

    default Resources getResources() {
        return getContext().getResources();
    }
}
