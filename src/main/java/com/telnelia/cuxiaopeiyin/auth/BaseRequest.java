package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;

/**
 * Base of the request classes: the context they send with.
 */
public class BaseRequest {
    protected Context mContext;
}
