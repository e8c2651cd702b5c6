/*
 * A Robolectric shadow for MediaMetadataRetriever: setDataSource remembers the path, and
 * extractMetadata asks FFprobe for that file's duration, so code under test sees a real length.
 * Only the duration key is answered. Any other key, a missing probe result or a missing duration
 * gives null. release has nothing to free.
 */
package com.telnelia.cuxiaopeiyin.ui.tts;

import android.media.MediaMetadataRetriever;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Reads a file's real duration with ffprobe, as the device's retriever would. */
@Implements(MediaMetadataRetriever.class)
public class ProbedMetadataRetriever {
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        // This must be called before extractMetadata, which probes whatever path was last set.
        this.path = path;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        MediaInformation info = keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? FFprobe.getMediaInformation(path) : null;
        return info == null || info.getDuration() == null ? null : String.valueOf(info.getDuration());
    }

    @Implementation
    protected void release() {
    }
}
