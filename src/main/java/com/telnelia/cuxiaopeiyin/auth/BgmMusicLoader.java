/*
 * Loads the online background music list, preferring an on-disk cache and falling back to it when
 * the network fails. load first reads onlinemusic.data under the app files directory through
 * AtomicFile. When no refresh is needed and the stored count is within the configured limit, it
 * returns the cached items. Otherwise it requests fresh data through AuthHelper.request, validates
 * it with parseResult, rewrites the cache atomically and records the count. A static LOCK
 * serializes cache reads and writes across all instances.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;
import android.util.AtomicFile;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.BgMusicItems;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.BgmMusicResult;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BgmMusicLoader extends BaseRequest {

    /**
     * Static so every loader shares it; readCache and the write in load both hold it, so reads and
     * writes of the cache file from different loaders do not interleave.
     */
    private static final Object LOCK = new Object();

    public interface Callback {
        void onMusicLoaded(ArrayList<BgMusicItems> bgMusicItems);

        void onMusicFailed();
    }

    public BgmMusicLoader() {
    }

    /** 读取data指定文件的内容  */
    private String readCacheFile(Context context, String fileName) {
        // Reads from FileUtil.getBaseDir() rather than the files directory AtomicFile uses; load
        // calls this only as a fallback when the AtomicFile cache yields nothing valid.
        File file = new File(AppPaths.getBaseDir()+fileName);
        String content = null;
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                byte[] tempBytes = new byte[1024*1024];
                int len;
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // Copies in 1 MB chunks until read returns -1, so files of any length are read
                // fully; a missing file or an IOException leaves the result null.
                while ((len = in.read(tempBytes)) != -1) {
                    bs.write(tempBytes, 0, len);
                }
                bs.close();
                in.close();

                return  new String(bs.toByteArray(),"utf-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return content;
    }

    private BgmMusicResult readCache(AtomicFile cacheFile) {
        try {
            synchronized (LOCK) {
                // readFully throws FileNotFoundException, an IOException, when the cache has never
                // been written, so a first run yields null.
                byte[] buffer = cacheFile.readFully();
                String info = new String(buffer, StandardCharsets.UTF_8);
                return parseResult(info);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private BgmMusicResult parseResult(String info) {
        if (info == null) return null;
        BgmMusicResult result;
        try {
            result = new com.google.gson.Gson().fromJson(info,
                    BgmMusicResult.class);
        } catch (com.google.gson.JsonParseException e) {
            return null;
        }
        // A non-zero status, missing items, or in the loop a null entry or an item list holding
        // null rejects the whole result, so callers never get partial data.
        if (result == null || !"0".equals(result.status) || result.items == null) {
            return null;
        }
        for (BgMusicItems bgm : result.items) {
            if (bgm == null || bgm.item == null || bgm.item.contains(null)) {
                return null;
            }
        }
        return result;
    }

    public void load(boolean needUpdate, final Callback callback, Context context) {
        AtomicFile cacheFile = new AtomicFile(new File(context.getFilesDir(), "onlinemusic.data"));
        BgmMusicResult cached = readCache(cacheFile);
        int configBgmNum = SettingsStore.getInstance().getCacheLimit();
        int dataNum = RemoteConfig.getInstance(context).getOnlineMusicCount();
        // The cache is served only when no update is forced and the stored count is within the
        // limit. Example: with limit 50 and count 30, the cached items return with no request;
        // with count 60, the data is fetched again even though the cache is valid.
        if (!needUpdate
                && cached != null
                && (dataNum <= 0 || dataNum <= configBgmNum))
        {
            callback.onMusicLoaded(cached.items);
            return;
        }

        // Captured before the request so onFailed can still serve the old list; the base-dir file
        // is parsed only when the AtomicFile cache is missing or invalid.
        final BgmMusicResult bgmInfo = cached != null ? cached : parseResult(readCacheFile(context,"onlinemusic.data"));
        AuthHelper.request(context, "1018", "", new ResultCallback() {
            @Override
            public void onSuccess(String json) {
                BgmMusicResult bgmMusicResult = parseResult(json);
                if (bgmMusicResult == null) {
                    // Invalid server data goes through onFailed, so the same stale-data fallback
                    // applies.
                    onFailed("在线音乐数据异常");
                    return;
                }
                synchronized (LOCK) {
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = cacheFile.startWrite();
                        outputStream.write(json.getBytes(StandardCharsets.UTF_8));
                        // finishWrite replaces the cache only after the whole body is written; on
                        // IOException, failWrite discards the partial file and the previous cache
                        // stays.
                        cacheFile.finishWrite(outputStream);

                        // Saves the count read before the request, and only after the write
                        // succeeded.
                        SettingsStore.getInstance().saveCacheCount(dataNum);
                    } catch (IOException e) {
                        cacheFile.failWrite(outputStream);
                    }
                }
                // Items are delivered even when caching failed.
                callback.onMusicLoaded(bgmMusicResult.items);
            }

            @Override
            public void onFailed(String info) {
                if (bgmInfo != null) {
                    callback.onMusicLoaded(bgmInfo.items);
                } else {
                    callback.onMusicFailed();
                }
            }

            @Override
            public void onFailed(String type, String info) {
                // This overload shows an error dialog and does not call the caller's Callback.
                ResultCallback.super.onFailed(type, info);
            }
        });
    }

}
