package com.telnelia.cuxiaopeiyin.bl.common;

import android.widget.Toast;

import com.telnelia.cuxiaopeiyin.MyApplication;

/**
 * Mix-in for classes that show toasts: toast(text), toast(object), toast(resource id) and
 * toast(object, duration), all through ToastUtils with the application context.
 */
public interface ToastHost {
    default void toast(CharSequence message) {
        ToastUtils.show(message);
    }

    default void toast(Object message) {
        ToastUtils.show(String.valueOf(message));
    }

    default void toast(int resId) {
        ToastUtils.show(MyApplication.getContext().getString(resId));
    }

    /**
     * A duration above 2 s shows the long toast, anything else the short one.
     */
    default void toast(Object message, long duration) {
        ToastUtils.show(MyApplication.getContext(), String.valueOf(message),
                duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
