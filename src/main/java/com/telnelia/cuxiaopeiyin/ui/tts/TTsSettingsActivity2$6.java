/*
 * Receives the server's reply to a mix request. The JSON body is parsed into SynInfos, its mixUrl
 * is checked with TTsSettingsActivity2.isValidUrl, and the mix is downloaded into a temp file in
 * the activity's cache directory, where TTsSettingsActivity2$6$1 finishes the work. Every failure
 * along the way, from a parse error or a missing URL to a temp-file IOException, goes through
 * onFailed(code, errMsg). That method runs the caller's fallback only while the activity is
 * active.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.SynInfos;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;

import java.io.File;
import java.io.IOException;

import com.google.gson.Gson;

class TTsSettingsActivity2$6 implements ResultCallback {
    final TTsSettingsActivity2 activity;
    final Runnable fallback;
    final String text;

    TTsSettingsActivity2$6(TTsSettingsActivity2 activity, Runnable fallback, String text) {
        this.activity = activity;
        this.fallback = fallback;
        this.text = text;
    }

    @Override // com.telnelia.cuxiaopeiyin.core.network.ResultCallback
    public void onFailed(String code, String errMsg) {
        if (activity.isActive()) {
            fallback.run();
        }
    }

    @Override // com.telnelia.cuxiaopeiyin.core.network.ResultCallback
    public void onSuccess(String rawJson) {
        if (activity.isActive()) {
            SynInfos body;
            try {
                body = new Gson().fromJson(rawJson, SynInfos.class);
            } catch (RuntimeException e) {
                // Malformed JSON is handled like a server failure, so the fallback still runs.
                onFailed("", "");
                return;
            }
            if (body == null || !TTsSettingsActivity2.isValidUrl(body.mixUrl)) {
                onFailed("", "");
                return;
            }
            File file = null;
            try {
                file = File.createTempFile("server-mix-", ".mp3", activity.getCacheDir());
                DownloadManager download = DownloadManager.getInstance();
                // The cache directory plus the temp file's name is the same location that the
                // callback later reads and deletes.
                download.download(body.mixUrl, activity.getCacheDir().getAbsolutePath(), file.getName(),
                        new TTsSettingsActivity2$6$1(this, file, body));
            } catch (IOException e) {
                onFailed("", "");
            }
        }
    }

    @Override // com.telnelia.cuxiaopeiyin.core.network.ResultCallback
    public void onFailed(String errMsg) {
        // Unlike the two-argument overload, this one reports the error through ErrorDialogs and
        // does not run the fallback.
        ResultCallback.super.onFailed(errMsg);
    }
}
