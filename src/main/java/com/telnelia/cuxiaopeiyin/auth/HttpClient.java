/*
 * Sends gateway commands through a shared OkHttp client and reports back through a Handler on the
 * main looper. A caller fills a Request with host, path, command id and parameters, then calls
 * send. Before queuing the call, send adds a "base" object with the stored user id and sid to the
 * parameters. The reply is read on OkHttp's thread and only then handed to the Listener on the
 * main thread.
 */
package com.telnelia.cuxiaopeiyin.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.api.points.ApiHosts;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The legacy command gateway: a command id and its JSON parameters are posted as plain JSON to
 * host + path + "/gateway?cmd=&lt;id&gt;"; the reply is flat JSON with an optional "status". The
 * listener hears on the main thread: success with the reply text, or fail with the HTTP code (or
 * -1 when the server could not be reached).
 */
public final class HttpClient {
    public static final HttpClient INSTANCE = new HttpClient();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every Request, so all sends share its connection pool and its 20 s connect
     * and 30 s read timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpClient() {
    }

    public String getHost(Context context) {
        // The context is not used; every call returns the same gateway host.
        return ApiHosts.GATEWAY;
    }

    public interface Listener {
        void progress(float p1);

        void success(String response);

        void fail(int errorCode);
    }

    public static class Request {
        /**
         * Each field starts as an empty string, so an unset part adds nothing to the URL.
         */
        private String host = "";
        private String path = "";
        private String commandId = "";
        private String params = "";

        public void setHost(String host) {
            this.host = host;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setCommandId(String commandId) {
            this.commandId = commandId;
        }

        /**
         * The command's JSON parameters.
         */
        public void setVersion(String params) {
            this.params = params;
        }

        /**
         * Posts the request; the method argument is kept for the callers (1 = POST).
         */
        public void send(int method, final Listener listener) {
            String body;
            try {
                // Null or blank params become an empty object; text that is not a JSON object
                // throws, for example "[1]".
                JsonObject json = params == null || params.trim().isEmpty()
                        ? new JsonObject() : new JsonParser().parse(params).getAsJsonObject();
                // A "base" object already in the params is kept as it is; otherwise a null user id
                // or sid is sent as "".
                if (!json.has("base")) {
                    JsonObject base = new JsonObject();
                    base.addProperty("userid", UserInfo.userId == null ? "" : UserInfo.userId);
                    base.addProperty("sid", UserInfo.sid == null ? "" : UserInfo.sid);
                    json.add("base", base);
                }
                body = json.toString();
            } catch (RuntimeException e) {
                // When parsing fails, the params text is sent unchanged and without "base".
                body = params;
            }
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(host + path + "/gateway?cmd=" + commandId)
                    .post(RequestBody.create(JSON, body))
                    .build();
            // This first progress call runs on the caller's thread, before the call is queued.
            listener.progress(0f);
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> listener.fail(-1));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The try-with-resources closes the response on every path, so the body is
                    // read into text here before posting.
                    try (Response ignored = response) {
                        // A non-2xx reply, or a missing body, reports the HTTP status code instead
                        // of -1.
                        if (!response.isSuccessful() || response.body() == null) {
                            final int code = response.code();
                            mainHandler.post(() -> listener.fail(code));
                            return;
                        }
                        final String text = response.body().string();
                        mainHandler.post(() -> {
                            // progress(1f) is sent only on success, just before success.
                            listener.progress(1f);
                            listener.success(text);
                        });
                    } catch (IOException e) {
                        mainHandler.post(() -> listener.fail(-1));
                    }
                }
            });
        }
    }
}
