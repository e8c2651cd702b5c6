/*
 * Receives an export's final result, with its path and message, and its progress as a float.
 */
package com.telnelia.cuxiaopeiyin.data.export;

public interface ExportCallback {
    void onResult(boolean success, String path, String message);
    void onProgress(float progress);
}
