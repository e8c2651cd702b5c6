/*
 * Stand-in for xUtils 2's com.lidroid.xutils.HttpUtils: downloads a URL to a file on a worker
 * thread through HttpURLConnection and reports on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * Returns nothing, unlike xUtils's download, which returns an HttpHandler that can cancel the
     * download; no onStart or progress callback is made here either.
     */
    public void download(String url, String target, RequestCallBack<File> callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = new File(target);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                handler.post(() -> callback.onSuccess(new ResponseInfo<>(file, code)));
            } catch (IOException e) {
                file.delete();
                handler.post(() -> callback.onFailure(new HttpException(e.getMessage(), e), String.valueOf(e.getMessage())));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "HttpUtils-download").start();
    }
}
