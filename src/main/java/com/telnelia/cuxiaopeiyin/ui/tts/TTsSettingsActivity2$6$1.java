/*
 * Finishes a server-mix download started by TTsSettingsActivity2$6. A non-empty downloaded file is
 * copied to the audio directory and played. An empty file, a copy failure or a download error runs
 * the outer fallback instead. The temp file is deleted on every path, and playback or the fallback
 * runs only while the activity is still active.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.SynInfos;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager;

import java.io.File;
import java.io.IOException;

class TTsSettingsActivity2$6$1 implements DownloadManager.DownloadCallback {
    final TTsSettingsActivity2$6 this$1;
    final File file;
    final SynInfos body;

    TTsSettingsActivity2$6$1(TTsSettingsActivity2$6 outer, File file, SynInfos body) {
        this.this$1 = outer;
        this.file = file;
        this.body = body;
    }

    @Override // com.telnelia.cuxiaopeiyin.core.download.DownloadCallbacks.DownloadCallback
    public void onSuccess() {
        try {
            if (this$1.activity.isActive()) {
                // A zero-size file is treated like a failure and falls back instead of being
                // played.
                if (CommonUtils.getFileSize(file.getAbsolutePath()) > 0) {
                    FileUtils.copyFile(file, new File(AppPaths.getFilePrefix()));
                    this$1.activity.playSynthesized(body.aigcPath, this$1.text);
                } else {
                    this$1.fallback.run();
                }
            }
        } catch (IOException e) {
            if (this$1.activity.isActive()) {
                this$1.fallback.run();
            }
        } finally {
            // Runs even when the activity is no longer active, so the temp file is removed whether
            // or not playback happened.
            file.delete();
        }
    }

    @Override // com.telnelia.cuxiaopeiyin.core.download.DownloadCallbacks.DownloadCallback
    public void onError(String errMsg) {
        // Deleted before the activity check, for the same reason as in onSuccess.
        file.delete();
        if (this$1.activity.isActive()) {
            this$1.fallback.run();
        }
    }
}
