/*
 * Keeps one in-memory copy each of the text samples, the record samples and their two type lists,
 * and hands them to callers through listener callbacks. Each collection comes from a cache file
 * under AppPaths, from a remote loader, or from a bundled asset. The choice depends on whether the
 * version saved in SettingsStore has reached the one in RemoteConfig, on network availability and
 * on the MANAGE_EXTERNAL_STORAGE permission. Sample files hold one encrypted JSON item per line,
 * while type files hold a whole JSON object. A loading and a loaded flag per collection let the
 * two full sample getters wait for a load already under way. Only the newest listener per
 * collection is kept, and onRefresh reloads one family, types first and then samples.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamples;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.RecordSamplesType;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamples;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.TextSamplesType;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.auth.RecordSamplesLoader;
import com.telnelia.cuxiaopeiyin.auth.RecordSamplesTypeLoader;
import com.telnelia.cuxiaopeiyin.auth.TextSamplesLoader;
import com.telnelia.cuxiaopeiyin.auth.TextSamplesTypeLoader;
import com.telnelia.cuxiaopeiyin.data.base.BaseManager;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;

import com.google.gson.Gson;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A process-wide singleton. None of the load or get methods are synchronized, so the flags and
 * cached objects are read and written from whatever thread the callers and loader callbacks run
 * on.
 */
public class SamplesManager extends BaseManager {
    private static final String TAG = SamplesManager.class.getSimpleName();
    /**
     * Created lazily by instance() and never reset, so cached collections live as long as the
     * process.
     */
    private static SamplesManager mSelf;
    /**
     * Each listener field holds only the latest listener passed to a getter. Loader callbacks and
     * file readers read the field when they finish, so a getter called during a load redirects
     * that load's result to its own listener.
     */
    private RecordSamplesListener mRecordSamplesListener;
    private RecordSamplesType mRecordSamplesType;
    private RecordSamplesTypeListener mRecordSamplesTypeListener;
    private TextSamples mTextSamples;
    private TextSamplesListener mTextSamplesListener;
    private TextSamplesType mTextSamplesType;
    private TextSamplesTypeListener mTextSamplesTypeListener;
    private RecordSamples mRecordSamples;
    /**
     * Paired flags per collection: a load method sets loading true and loaded false when it
     * starts. The completion paths set loaded true and loading false after reporting success or
     * failure.
     */
    private boolean mTextSamplesloaded = false;
    private boolean mTextSamplesloading = false;
    private boolean mTextSamplesTypeloaded = false;
    private boolean mTextSamplesTypeloading = false;
    private boolean mRecordSamplesloaded = false;
    private boolean mRecordSamplesloading = false;
    private boolean mRecordSamplesTypeloaded = false;
    private boolean mRecordSamplesTypeloading = false;
    /**
     * Taken from MyApplication.getInstance() in the constructor and used for permission and
     * network checks, asset access and RemoteConfig lookups.
     */
    private Context mContext;
    /**
     * Passed to CipherUtils.encrypt when a downloaded sample item is cached, and to
     * CipherUtils.decrypt when a cache or asset line is read. Both sides must use the same value,
     * and a line that decrypts to null makes the reader fall back to the bundled asset.
     */
    private static final String KEY = "CHANGEME";

    /**
     * For full loads, onSuccess receives the cached object itself, while the by-type getters pass
     * a freshly built object holding only the matching items.
     */
    public interface TextSamplesListener {
        void onSuccess(TextSamples aTextSamples);

        void onFail();
    }

    public interface RecordSamplesListener {
        void onSuccess(RecordSamples aRecordSamples);

        void onFail();
    }

    public interface TextSamplesTypeListener {
        void onSuccess(TextSamplesType aTextSamplesType);

        void onFail();
    }


    public interface RecordSamplesTypeListener {
        void onSuccess(RecordSamplesType aRecordSamplesType);

        void onFail();
    }

    private SamplesManager() {
        mContext = MyApplication.getInstance();
    }

    /**
     * Synchronized only around creation, so two threads calling at once still get the same
     * instance.
     */
    public static synchronized SamplesManager instance() {
        if (mSelf == null) {
            mSelf = new SamplesManager();
        }

        return mSelf;
    }

    /**
     * Returns at once while a load runs; the listener just stored will be notified when that load
     * completes. After a finished load it delivers the cached samples, or starts a new load if the
     * previous one left nothing. With neither flag set, the call only records the listener for a
     * later loadRecordSamples.
     */
    public void getRecordSamples(RecordSamplesListener aListener) {
        mRecordSamplesListener = aListener;
        if (mRecordSamplesloading) {
            return;
        }
        if (mRecordSamplesloaded) {
            if (mRecordSamples != null) {
                aListener.onSuccess(mRecordSamples);
            } else {
                loadRecordSamples();
            }
        }

    }

    /**
     * A null type returns before the listener is stored. With samples cached, it copies the items
     * whose type equals aType into a new RecordSamples, keeping their order: types "1","2","1" and
     * aType "1" give two items. With nothing cached, no callback is made.
     */
    public void getRecordSamplesByType(RecordSamplesListener aListener, String aType) {
        if (aType == null) return;
        mRecordSamplesListener = aListener;
        if (mRecordSamples != null && mRecordSamples.getItems() != null) {
            List<RecordSamples.ItemsBean> record = new ArrayList<>();
            for (int i = 0; i < mRecordSamples.getItems().size(); i++) {
                RecordSamples.ItemsBean items = mRecordSamples.getItems().get(i);
                if (aType.equals(items.getType())) {
                    record.add(items);
                }
            }
            RecordSamples aRecordSample = new RecordSamples();
            aRecordSample.setItems(record);
            aListener.onSuccess(aRecordSample);
        }
    }


    /**
     * Counts cached items whose type is exactly "1", reading the cache without loading. Items
     * "1","1","2" give 2, and no cache gives 0.
     */
    public int getRecordSamplesSize() {
        int ualRecordSamples = 0;
        if (mRecordSamples != null && mRecordSamples.getItems() != null) {
            for (int i = 0; i < mRecordSamples.getItems().size(); i++) {
                RecordSamples.ItemsBean items = mRecordSamples.getItems().get(i);
                if ("1".equals(items.getType()))
                    ualRecordSamples = ualRecordSamples + 1;
            }
        }
        return ualRecordSamples;
    }

    /**
     * Answers synchronously when the types are cached; otherwise the listener stored here is
     * notified by whichever path loadRecordSamplesType takes.
     */
    public void getRecordSamplesType(RecordSamplesTypeListener aListener) {
        mRecordSamplesTypeListener = aListener;
        if (mRecordSamplesType != null) {
            aListener.onSuccess(mRecordSamplesType);
        } else {
            loadRecordSamplesType();
        }
    }


    /**
     * Same flow as getRecordSamples: returns while loading, answers from the cache after a load,
     * reloads when a finished load left no samples.
     */
    public void getTextSamples(TextSamplesListener aListener) {
        mTextSamplesListener = aListener;
        if (mTextSamplesloading) {
            return;
        }
        if (mTextSamplesloaded) {
            if (mTextSamples != null) {
                aListener.onSuccess(mTextSamples);
            } else {
                loadTextSamples();
            }
        }
    }


    /**
     * Filters like getRecordSamplesByType. When no samples are cached it reports onFail, checking
     * the listener for null only on that branch.
     */
    public void getTextSamplesByType(TextSamplesListener aListener, String aType) {
        if (aType == null) return;
        mTextSamplesListener = aListener;
        if (mTextSamples != null && mTextSamples.getItems() != null) {
            List<TextSamples.ItemsBean> textSamp = new ArrayList<>();
            for (int i = 0; i < mTextSamples.getItems().size(); i++) {
                TextSamples.ItemsBean aItems = mTextSamples.getItems().get(i);
                if (aType.equals(aItems.getType())) {
                    textSamp.add(aItems);
                }
            }
            TextSamples aTextSample = new TextSamples();
            aTextSample.setItems(textSamp);
            aListener.onSuccess(aTextSample);
        } else {
            if (aListener != null) {
                aListener.onFail();
            }
        }
    }


    /**
     * Cached types are delivered at once; otherwise loadTextSamplesType decides between cache
     * file, network and asset.
     */
    public void getTextSamplesType(TextSamplesTypeListener aListener) {
        mTextSamplesTypeListener = aListener;
        if (mTextSamplesType != null) {
            aListener.onSuccess(mTextSamplesType);
        } else {
            loadTextSamplesType();
        }
    }

    /**
     * A saved version at or above the remote one means the cache counts as current. Saved 3 with
     * remote 3 reads the file, or downloads if it is absent or unreadable for lack of permission.
     * Saved 2 with remote 3 downloads at once. An object already in memory is kept and only the
     * flags are settled.
     */
    public void loadRecordSamples() {
        mRecordSamplesloaded = false;
        mRecordSamplesloading = true;
        String recordFile = AppPaths.getRecordSamplesPath();
        File aFile = new File(recordFile);
        int oldVer = SettingsStore.getInstance().getRecordSamplesVersion();
        int newVer = RemoteConfig.getInstance(mContext).getRecordSamplesVersion();
        if (oldVer >= newVer) {
            if (mRecordSamples == null) {
                try {
                    // Aligns the saved version with the remote one before reading. Saved 5 with
                    // remote 3 becomes 3, so a later remote 4 counts as newer.
                    SettingsStore.getInstance().setRecordSamplesVersion(newVer);
                    if (aFile.exists() && CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                        InputStream inputStream = new FileInputStream(aFile);
                        loadRecordSamplesDetail(inputStream, true);
                    } else {
                        downloadRecordSamples(recordFile, newVer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mRecordSamplesListener != null) {
                        mRecordSamplesListener.onFail();
                    }
                    mRecordSamplesloaded = true;
                    mRecordSamplesloading = false;
                }
            } else {
                mRecordSamplesloaded = true;
                mRecordSamplesloading = false;
            }
        } else {
            // deleteOnExit only registers the file for removal when the VM exits, so it stays in
            // place for now. The download success handler deletes the path itself before writing.
            aFile.deleteOnExit();
            downloadRecordSamples(recordFile, newVer);
        }
    }

    /**
     * Online, fetches through RecordSamplesLoader and rewrites the cache. Offline, it reads the
     * existing cache when permitted, otherwise the bundled record_samples.data. Both offline cases
     * report through loadRecordSamplesDetail.
     */
    private void downloadRecordSamples(String recordFile, final int ver) {
        if (CommonUtils.isNetworkAvailable(mContext)) {
            RecordSamplesLoader aRecDownloader = new RecordSamplesLoader(mContext);
            aRecDownloader.load(new RecordSamplesLoader.Callback() {

                @Override
                public void onFailed(String aErrMsg) {
                    Logger.e(TAG, "Record sample download error");
                    if (mRecordSamplesListener != null)
                        mRecordSamplesListener.onFail();
                    mRecordSamplesloaded = true;
                    mRecordSamplesloading = false;
                }

                @Override
                public void onSuccess(RecordSamples aRecSamples) {
                    String path = AppPaths.getRecordSamplesPath();
                    // Deleting first means the file holds only the lines written by the loop below
                    // for this download.
                    FileUtils.deleteFile(path);
                    List<RecordSamples.ItemsBean> aRecList = new ArrayList<>();
                    Gson recordSamplesfromJson = new Gson();
                    // The loader's object becomes the cache directly, so callers see the same
                    // instance that onSuccess receives below.
                    mRecordSamples = aRecSamples;
                    for (RecordSamples.ItemsBean itemsBean : aRecSamples.getItems()) {
                        // Each item is serialized by Gson and written as one encrypted line ending
                        // in a newline. This is the layout loadRecordSamplesDetail reads back, one
                        // item per line.
                        String jsonItems = recordSamplesfromJson.toJson(itemsBean);
                        RecordSamples.ItemsBean fromJson = recordSamplesfromJson.fromJson(jsonItems, RecordSamples.ItemsBean.class);
                        aRecList.add(fromJson);
                        FileUtils.writeFile(path, CipherUtils.encrypt(jsonItems, KEY) + "\n", true);
                    }

                    // Saved only after the loop, so an exception while writing leaves the old
                    // version and the next load downloads again.
                    SettingsStore.getInstance().setRecordSamplesVersion(ver);
                    if (mRecordSamplesListener != null) {
                        mRecordSamplesListener.onSuccess(aRecSamples);
                    }

                    mRecordSamplesloaded = true;
                    mRecordSamplesloading = false;
                }
            });
        } else {
            File aFile = new File(recordFile);
            try {
                if (aFile.exists() && CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    InputStream inputStream = new FileInputStream(aFile);
                    loadRecordSamplesDetail(inputStream, true);
                } else {
                    // The bundled asset is read with decryption on as well, so its lines are
                    // expected in the same encrypted format as the cache.
                    loadRecordSamplesDetail(mContext.getAssets().open("record_samples.data"), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Freshness of the type file is judged with the record samples version numbers, and this
     * method saves no version itself. When the versions agree and types are already in memory, it
     * returns without calling any listener.
     */
    public void loadRecordSamplesType() {
        mRecordSamplesTypeloading = true;
        mRecordSamplesTypeloaded = false;
        String recordTypeFile = AppPaths.getRecordSamplesTypePath();
        File aRecTypeFile = new File(recordTypeFile);
        int oldVer = SettingsStore.getInstance().getRecordSamplesVersion();
        int newVer = RemoteConfig.getInstance(mContext).getRecordSamplesVersion();
        if (oldVer >= newVer) {
            if (mRecordSamplesType == null) {
                if (aRecTypeFile.exists() && CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    // The newVer passed here is not used by readRecordFileData, which only parses
                    // the file.
                    readRecordFileData(aRecTypeFile, newVer);
                } else {
                    requestRecordSamplesType(recordTypeFile, newVer);
                }
            }
        } else {
            aRecTypeFile.deleteOnExit();
            requestRecordSamplesType(recordTypeFile, newVer);
        }
    }


    /**
     * Mirrors loadRecordSamples using the text sample versions and the text cache path. Saved 4
     * with remote 4 reads or downloads as available, while saved 3 with remote 4 downloads at
     * once.
     */
    public void loadTextSamples() {
        mTextSamplesloading = true;
        mTextSamplesloaded = false;
        String textFile = AppPaths.getTextSamplesPath();
        File aFile = new File(textFile);
        int oldVer = SettingsStore.getInstance().getTextSamplesVersion();
        int newVer = RemoteConfig.getInstance(mContext).getTextSamplesVersion();
        if (oldVer >= newVer) {
            if (mTextSamples == null) {
                try {
                    // As for record samples, the saved version is set to the remote one before the
                    // file is read.
                    SettingsStore.getInstance().setTextSamplesVersion(newVer);
                    if (aFile.exists() && CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                        InputStream inputStream = new FileInputStream(aFile);
                        loadTextSamplesDetail(inputStream, true);
                    } else {
                        downloadTextSamples(textFile, newVer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mTextSamplesListener != null)
                        mTextSamplesListener.onFail();
                    mTextSamplesloaded = true;
                    mTextSamplesloading = false;
                }
            } else {
                mTextSamplesloaded = true;
                mTextSamplesloading = false;
            }
        } else {
            // Only schedules deletion at VM exit; the success handler deletes the path before
            // rewriting.
            aFile.deleteOnExit();
            downloadTextSamples(textFile, newVer);
        }
    }

    /**
     * Same structure as downloadRecordSamples, with TextSamplesLoader online and text_samples.data
     * as the offline fallback.
     */
    private void downloadTextSamples(String aTextFile, final int aVer) {
        if (CommonUtils.isNetworkAvailable(mContext)) {
            TextSamplesLoader aDownloader = new TextSamplesLoader(mContext);
            aDownloader.load(new TextSamplesLoader.Callback() {
                @Override
                public void onFailed(String aMessage) {
                    Logger.e(TAG, "TextSamples details download error");
                    if (mTextSamplesListener != null)
                        mTextSamplesListener.onFail();
                    mTextSamplesloaded = true;
                    mTextSamplesloading = false;
                }

                @Override
                public void onSuccess(TextSamples aTextSamples) {
                    String path = AppPaths.getTextSamplesPath();
                    FileUtils.deleteFile(path);
                    List<TextSamples.ItemsBean> aTextList = new ArrayList<>();
                    Gson textSamplesfromJson = new Gson();
                    mTextSamples = aTextSamples;

                    // Here the version is saved before the items are written, so an exception
                    // during writing still leaves the new version recorded.
                    SettingsStore.getInstance().setTextSamplesVersion(aVer);
                    for (TextSamples.ItemsBean itemsBean : aTextSamples.getItems()) {
                        String jsonItems = textSamplesfromJson.toJson(itemsBean);
                        TextSamples.ItemsBean fromJson = textSamplesfromJson.fromJson(jsonItems, TextSamples.ItemsBean.class);
                        aTextList.add(fromJson);
                        // One encrypted Gson line per item, matching what loadTextSamplesDetail
                        // decrypts and parses line by line.
                        FileUtils.writeFile(path, CipherUtils.encrypt(jsonItems, KEY) + "\n", true);
                    }
                    if (mTextSamplesListener != null) {
                        mTextSamplesListener.onSuccess(aTextSamples);
                    }

                    mTextSamplesloaded = true;
                    mTextSamplesloading = false;
                }
            });
        } else {
            try {
                File aFile = new File(aTextFile);
                if (aFile.exists() && CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    InputStream inputStream = new FileInputStream(aFile);
                    loadTextSamplesDetail(inputStream, true);
                } else {
                    // Used offline when no cache file exists or permission is missing, and
                    // decrypted like cache lines.
                    loadTextSamplesDetail(mContext.getAssets().open("text_samples.data"), true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Without the storage permission, the bundled asset is used whatever the versions or network
     * state. With permission, saved 2 and remote 3 delete the file and request fresh types. Saved
     * 3 and remote 3 read the file, or request types when it is missing.
     */
    public void loadTextSamplesType() {
        mTextSamplesTypeloaded = false;
        mTextSamplesTypeloading = true;
        if (CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            int textVer = SettingsStore.getInstance().getTextSamplesVersion();
            int newTextVer = RemoteConfig.getInstance(MyApplication.getInstance()).getTextSamplesVersion();
            String textFile = AppPaths.getTextSamplesTypePath();
            File textFiles = new File(textFile);
            if (textVer >= newTextVer) {
                if (mTextSamplesType == null) {
                    if (textFiles.exists()) {
                        readTextFileData(textFiles, newTextVer);
                    } else {
                        requestTextSamplesType(textFile, newTextVer);
                    }
                }
            } else {
                // Unlike the other load methods, this deletes the stale file right away before
                // requesting.
                textFiles.delete();
                requestTextSamplesType(textFile, newTextVer);
            }
        } else {
            String fileData = CommonUtils.readAssetFile(mContext, "text_samples_type.data");
            mTextSamplesType = new Gson().fromJson(fileData, TextSamplesType.class);
            if (mTextSamplesTypeListener != null) {
                // a bundled file that is missing or empty gives no types
                if (mTextSamplesType == null) {
                    mTextSamplesTypeListener.onFail();
                } else {
                    mTextSamplesTypeListener.onSuccess(mTextSamplesType);
                }
            }
        }
    }

    /**
     * Rebuilds mRecordSamples from a stream of one JSON item per line, decrypting each line first
     * when isEncKey is true. A null stream does nothing and calls no listener.
     */
    private void loadRecordSamplesDetail(InputStream inputStream, boolean isEncKey) {
        if (inputStream != null) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                // A fresh object replaces the previous copy before any line is read, so the old
                // samples are gone even if this read fails.
                mRecordSamples = new RecordSamples();
                List<RecordSamples.ItemsBean> aRecordList = new ArrayList<>();
                while ((line = bufferedReader.readLine()) != null) {
                    if (isEncKey) {
                        line = CipherUtils.decrypt(line, KEY);
                        // A line that decrypts to null abandons everything read so far. Example: a
                        // corrupt first cache line deletes the cache file and restarts this method
                        // on the bundled asset, which then reports to the listener.
                        if (line == null) {
                            String path = AppPaths.getRecordSamplesPath();
                            File file = new File(path);
                            file.delete();
                            loadRecordSamplesDetail(mContext.getAssets().open("record_samples.data"), true);
                            return;
                        }
                    }
                    Gson jsonFromString = new Gson();
                    RecordSamples.ItemsBean itemsBean = jsonFromString.fromJson(line, RecordSamples.ItemsBean.class);
                    // Lines that Gson parses to null are skipped rather than added as null
                    // entries.
                    if (itemsBean != null) {
                        aRecordList.add(itemsBean);
                    }
                }
                inputStream.close();
                // The items are set only after the whole stream is read, and only then is the
                // listener notified.
                mRecordSamples.setItems(aRecordList);
                if (mRecordSamplesListener != null) {
                    mRecordSamplesListener.onSuccess(mRecordSamples);
                }
                mRecordSamplesloaded = true;
                mRecordSamplesloading = false;
            } catch (Exception e) {
                Logger.w(TAG, "Read record samples file error: " + e.getMessage());
                if (mRecordSamplesListener != null) {
                    mRecordSamplesListener.onFail();
                }
                mRecordSamplesloaded = true;
                mRecordSamplesloading = false;
            }
        }
    }


    /**
     * Same line-by-line reading as loadRecordSamplesDetail, including the fallback to
     * text_samples.data when a line fails to decrypt. It differs only in the catch block, which
     * retries.
     */
    private void loadTextSamplesDetail(InputStream aInputStream, boolean isEncKey) {
        if (aInputStream != null) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(aInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                mTextSamples = new TextSamples();
                List<TextSamples.ItemsBean> aTextList = new ArrayList<>();
                while ((line = bufferedReader.readLine()) != null) {
                    if (isEncKey) {
                        line = CipherUtils.decrypt(line, KEY);
                        // The restart below reads the asset through this same method, so its
                        // result reaches the listener from that call.
                        if (line == null) {
                            String path = AppPaths.getTextSamplesPath();
                            File file = new File(path);
                            file.delete();
                            loadTextSamplesDetail(mContext.getAssets().open("text_samples.data"), true);
                            return;
                        }
                    }
                    Gson jsonFromString = new Gson();
                    TextSamples.ItemsBean itemsBean = jsonFromString.fromJson(line, TextSamples.ItemsBean.class);
                    if (itemsBean != null) {
                        aTextList.add(itemsBean);
                    }
                }
                aInputStream.close();
                mTextSamples.setItems(aTextList);
                if (mTextSamplesListener != null) {
                    mTextSamplesListener.onSuccess(mTextSamples);
                }
                mTextSamplesloaded = true;
                mTextSamplesloading = false;
            } catch (Exception e) {
                // The current listener is told of the failure before the retry starts, so it may
                // receive onFail and later onSuccess.
                Logger.w(TAG, "Read text samples file error: " + e.getMessage());
                if (mTextSamplesListener != null) {
                    mTextSamplesListener.onFail();
                }
                mTextSamplesloaded = true;
                mTextSamplesloading = false;
                // Resetting the stored version to 0 makes the restart treat the cache as stale
                // whenever the remote version is above 0. For example, with stored 0 and remote 4,
                // loadTextSamples downloads again; the unreadable file is deleted first, so that
                // offline the reload does not read it again.
                FileUtils.deleteFile(AppPaths.getTextSamplesPath());
                SettingsStore.getInstance().setTextSamplesVersion(0);
                // The retry sets the loading flag again, so getTextSamples calls made meanwhile
                // wait for it.
                loadTextSamples();
            }
        }
    }


    /**
     * Parses every line as a complete RecordSamplesType, each overwriting the last, so the last
     * parsing line wins. The type file written by requestRecordSamplesType holds one JSON string.
     */
    private void readRecordFileData(File aFile, int newVer) {
        try {
            InputStream inputStream = new FileInputStream(aFile);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Gson jsonFromString = new Gson();
                mRecordSamplesType = jsonFromString.fromJson(line, RecordSamplesType.class);
            }
            inputStream.close();
            // Success is reported even if the file was empty and mRecordSamplesType stayed null.
            if (mRecordSamplesTypeListener != null) {
                mRecordSamplesTypeListener.onSuccess(mRecordSamplesType);
            }
            mRecordSamplesTypeloading = false;
            mRecordSamplesTypeloaded = true;
        } catch (Exception e) {
            Logger.w(TAG, "Read record samples file error: " + e.getMessage());
            if (mRecordSamplesTypeListener != null) {
                mRecordSamplesTypeListener.onFail();
            }
            mRecordSamplesTypeloading = false;
            mRecordSamplesTypeloaded = true;
        }
    }


    /**
     * Saves newVer as the text version before reading, then parses each line as a whole
     * TextSamplesType with the last one kept.
     */
    private void readTextFileData(File aFile, int newVer) {
        try {
            SettingsStore.getInstance().setTextSamplesVersion(newVer);
            InputStream inputStream = new FileInputStream(aFile);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Gson jsonFromString = new Gson();
                mTextSamplesType = jsonFromString.fromJson(line, TextSamplesType.class);
            }
            inputStream.close();
            // Counts as loaded only when the parsed object has a non-null, non-empty item list.
            if (mTextSamplesType != null && mTextSamplesType.getItems() != null
                    && mTextSamplesType.getItems().size() != 0) {
                if (mTextSamplesTypeListener != null) {
                    mTextSamplesTypeListener.onSuccess(mTextSamplesType);
                }
                mTextSamplesTypeloaded = true;
                mTextSamplesTypeloading = false;
                return;
            }
            // Empty or unreadable cache: drop it and load again
            mTextSamplesType = null;
            FileUtils.deleteFile(AppPaths.getTextSamplesTypePath());
            // The version saved above now equals the remote one and the file is gone. Example:
            // saved 3, remote 3, empty file leads the rerun to find 3 >= 3, no types in memory and
            // no file, so it calls requestTextSamplesType.
            loadTextSamplesType();
        } catch (Exception e) {
            Logger.w(TAG, "Read text samples type file error: " + e.getMessage());
            if (mTextSamplesTypeListener != null) {
                mTextSamplesTypeListener.onFail();
            }
            mTextSamplesTypeloaded = true;
            mTextSamplesTypeloading = false;
        }
    }


    /**
     * Online, the types are fetched and cached. Offline, an existing file is read when permitted,
     * otherwise the bundled asset is used, also when there is no file at all.
     */
    private void requestRecordSamplesType(String recordTypeFile, final int newVer) {
        // On a successful fetch, the types are kept in memory and saved as one fastjson string
        // that readRecordFileData later parses with Gson. No version is saved here.
        if (CommonUtils.isNetworkAvailable(mContext)) {
            RecordSamplesTypeLoader aRecRequester = new RecordSamplesTypeLoader(mContext);
            aRecRequester.load(new RecordSamplesTypeLoader.Callback() {

                @Override
                public void onFailed(String aErrMsg) {
                    if (mRecordSamplesTypeListener != null) {
                        mRecordSamplesTypeListener.onFail();
                    }
                    mRecordSamplesTypeloading = false;
                    mRecordSamplesTypeloaded = true;
                }

                @Override
                public void onSuccess(RecordSamplesType aRecTypes) {
                    mRecordSamplesType = aRecTypes;
                    // Written before the listener is called, so the cache file is in place by the
                    // time callers react.
                    FileUtils.writeFile(recordTypeFile, JSON.toJSONString(aRecTypes), false);
                    if (mRecordSamplesTypeListener != null) {
                        mRecordSamplesTypeListener.onSuccess(mRecordSamplesType);
                    }
                    mRecordSamplesTypeloading = false;
                    mRecordSamplesTypeloaded = true;
                }

            });
        } else {
            File aRecTypeFile = new File(recordTypeFile);
            if (aRecTypeFile.exists()) {
                // An existing file is read only with permission. Without it, the bundled asset
                // replaces the file's content, and that branch does not touch the loading flags.
                if (CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    readRecordFileData(aRecTypeFile, newVer);
                } else {
                    String fileData = CommonUtils.readAssetFile(mContext, "record_samples_type.data");
                    mRecordSamplesType = new Gson().fromJson(fileData, RecordSamplesType.class);
                    if (mRecordSamplesTypeListener != null) {
                        mRecordSamplesTypeListener.onSuccess(mRecordSamplesType);
                    }
                }
            } else {
                // No saved file either: the bundled asset, as without permission.
                mRecordSamplesType = new Gson().fromJson(CommonUtils.readAssetFile(mContext, "record_samples_type.data"), RecordSamplesType.class);
                if (mRecordSamplesTypeListener != null) {
                    mRecordSamplesTypeListener.onSuccess(mRecordSamplesType);
                }
            }
        }
    }


    /**
     * Same decision tree as requestRecordSamplesType. Offline with a file and permission, it goes
     * through readTextFileData, which also saves the version and retries when the file is empty.
     */
    private void requestTextSamplesType(String textTypeFile, final int newVer) {
        if (CommonUtils.isNetworkAvailable(mContext)) {
            TextSamplesTypeLoader aTextRequester = new TextSamplesTypeLoader(mContext);
            aTextRequester.load(new TextSamplesTypeLoader.Callback() {

                @Override
                public void onFailed(String aErrMsg) {
                    if (mTextSamplesTypeListener != null) {
                        mTextSamplesTypeListener.onFail();
                    }
                    mTextSamplesTypeloaded = true;
                    mTextSamplesTypeloading = false;
                }

                @Override
                public void onSuccess(TextSamplesType aTextTypes) {
                    mTextSamplesType = aTextTypes;
                    // Saved as one fastjson string, matching readTextFileData, which keeps the
                    // last parsed line.
                    FileUtils.writeFile(textTypeFile, JSON.toJSONString(aTextTypes), false);
                    if (mTextSamplesTypeListener != null) {
                        mTextSamplesTypeListener.onSuccess(mTextSamplesType);
                    }
                    mTextSamplesTypeloaded = true;
                    mTextSamplesTypeloading = false;
                }

            });
        } else {
            File aTextFileType = new File(textTypeFile);
            if (aTextFileType.exists()) {
                if (CommonUtils.hasPermission(mContext, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    readTextFileData(aTextFileType, newVer);
                } else {
                    // The asset parse result is passed on even when it is null, unlike the
                    // permission-less branch of loadTextSamplesType, which reports onFail then.
                    String fileData = CommonUtils.readAssetFile(mContext, "text_samples_type.data");
                    mTextSamplesType = new Gson().fromJson(fileData, TextSamplesType.class);
                    if (mTextSamplesTypeListener != null) {
                        mTextSamplesTypeListener.onSuccess(mTextSamplesType);
                    }
                }
            } else {
                // With no saved file offline, the bundled asset is used even when permission is
                // granted.
                mTextSamplesType = new Gson().fromJson(CommonUtils.readAssetFile(mContext, "text_samples_type.data"), TextSamplesType.class);
                if (mTextSamplesTypeListener != null) {
                    mTextSamplesTypeListener.onSuccess(mTextSamplesType);
                }
            }
        }

    }


    /**
     * The key must not be null, since key.equals is called on it. "text" reloads text types then
     * text samples; any other value reloads the record family in the same order.
     */
    @Override
    public void onRefresh(String key) {
        if(key.equals("text")){
            loadTextSamplesType();
            loadTextSamples();
        }else{
            loadRecordSamplesType();
            loadRecordSamples();
        }
    }
}
