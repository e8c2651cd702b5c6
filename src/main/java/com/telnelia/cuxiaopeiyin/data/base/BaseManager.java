package com.telnelia.cuxiaopeiyin.data.base;

/**
 * Base of the managers of cached server data; onRefresh reloads the part named by key.
 */
public abstract class BaseManager {
    public abstract void onRefresh(String key);
}
