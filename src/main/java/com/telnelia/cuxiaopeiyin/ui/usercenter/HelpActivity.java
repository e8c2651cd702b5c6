/*
 * Shows a web page in a WebView with a back button and title, started by one of three static
 * launchers that pass the URL, an optional title and a disclosure flag as extras. In normal mode
 * it wipes stored web data, loads the URL once and lets page progress drive the loading overlay.
 * In disclosure mode it keeps web data and runs its own load cycle instead. loadSdkPage starts a
 * load, a 500 ms poll and a 12 s timeout, and checkSdkLoaded and onCheckResult then poll the page
 * content until it looks ready. showLoadError and the retry button end or restart that cycle,
 * while waitingSdk and loadAttempt keep stale callbacks from acting on a newer load.
 */
package com.telnelia.cuxiaopeiyin.ui.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.ui.main.BaseActivity;
import com.telnelia.widget.ProgressWheel;
import com.hwangjr.rxbus.RxBus;

public class HelpActivity extends BaseActivity {

    @BindView(R.id.m_title_tv)
    TextView titleTextView;
    @BindView(R.id.m_root_ll)
    LinearLayout mRootLl;
    @BindView(R.id.part_line)
    View partLine;
    @BindView(R.id.webView1)
    WebView wv;
    @BindView(R.id.progress_wheel)
    ProgressWheel mProgressWheel;
    @BindView(R.id.loading_layout)
    RelativeLayout loadingLayout;
    @BindView(R.id.sdk_disclosure_retry)
    TextView sdkRetry;

    String title;
    String url;

    /**
     * Set only by the disclosure launcher; it selects the polling load cycle instead of plain
     * progress handling.
     */
    private boolean sdkDisclosure;
    /**
     * True from loadSdkPage until the page checks as ready, an error is shown or the screen is
     * destroyed; every poll, result and error callback checks it first.
     */
    private boolean waitingSdk;
    /**
     * Bumped on each disclosure load so a script result started under an earlier attempt can be
     * told apart and dropped.
     */
    private int loadAttempt;
    /**
     * Held in final fields so the same Runnable instances can be passed to removeCallbacks; a
     * fresh method reference each time would not match the one that was posted.
     */
    private final Runnable checkRunnable = this::checkSdkLoaded;
    private final Runnable timeoutRunnable = this::showLoadError;

    /**
     * A failure to start the screen is printed and swallowed.
     */
    public static void start(Context activity, String title, String url) {
        try {
            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("key_url", url);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name the member, login and register screens use for start.
     */
    public static void open(Activity activity, String title, String url) {
        start(activity, title, url);
    }

    public static void startSdkDisclosure(Activity activity, String url) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra("title", "第三方SDK共享清单");
        // Percent-encodes everything except : / ? # & = %, so the URL's structure and any existing
        // escapes survive while characters such as spaces are escaped. Unlike the other launchers,
        // a failure here is not caught.
        intent.putExtra("key_url", android.net.Uri.encode(url, ":/?#&=%"));
        intent.putExtra("sdk_disclosure", true);
        activity.startActivity(intent);
    }

    /**
     * Passes no title, so onPageFinished fills the title from the loaded page.
     */
    public static void startByUrl(Activity activity, String url) {
        try {
            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtra("key_url", url);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void onDestroy() {
        // Stops the disclosure cycle so neither queued Runnable runs after the screen is gone.
        waitingSdk = false;
        wv.removeCallbacks(checkRunnable);
        wv.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        wv.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        wv.onResume();
    }

    /**
     * Walks back through the WebView's history first and closes the screen only when there is
     * nothing to go back to.
     */
    @OnClick(R.id.m_back_iv)
    public void onViewClicked() {
        if (wv.canGoBack()) {
            wv.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void initViews() {
        RxBus.get().register(this);
        Intent intent = getIntent();
        // The URL is stored as a String extra, and String is Serializable, so this cast holds for
        // all three launchers.
        url = (String) intent.getSerializableExtra("key_url");
        title = intent.getStringExtra("title");
        sdkDisclosure = intent.getBooleanExtra("sdk_disclosure", false);
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
        }
        partLine.setVisibility(View.GONE);
        CommonUtils.applyStatusBar(this, mRootLl);

        // Normal pages start from empty cache, form data, history and web storage; the disclosure
        // page keeps them across loads.
        if (!sdkDisclosure) {
            wv.clearCache(true);
            wv.clearFormData();
            wv.clearHistory();
            WebStorage.getInstance().deleteAllData();
        }
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        mProgressWheel.setBarWidth(DisplayUtils.dp2px(1.5f));

        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                // In disclosure mode the overlay is driven by the polling cycle instead, so
                // progress events are ignored there.
                if (!sdkDisclosure) {
                    RelativeLayout relativeLayout = loadingLayout;
                    if (relativeLayout != null) {
                        if (100 == i) {
                            relativeLayout.setVisibility(View.GONE);
                        } else if (relativeLayout.getVisibility() != View.VISIBLE) {
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Returning false keeps every followed link inside this WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String str) {
                // Without a title passed in, show the page's own title
                if (TextUtils.isEmpty(title)) {
                    titleTextView.setText(webView.getTitle());
                }
                // A finished page triggers an immediate check; removing the pending one first
                // keeps at most one poll queued.
                if (waitingSdk) {
                    wv.removeCallbacks(checkRunnable);
                    wv.post(checkRunnable);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main document ends the cycle; errors on images, scripts or
                // other sub-resources are ignored.
                if (waitingSdk && request.isForMainFrame()) {
                    showLoadError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (waitingSdk && request.isForMainFrame()) {
                    showLoadError();
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Refuses pages with certificate errors instead of proceeding.
                sslErrorHandler.cancel();
            }

        });
        if (sdkDisclosure) {
            sdkRetry.setOnClickListener(this::onRetryClick);
            loadSdkPage();
        } else {
            wv.loadUrl(url);
        }
    }

    private void checkSdkLoaded() {
        if (!waitingSdk) {
            return;
        }
        // The attempt number is captured before the asynchronous call so the result can be matched
        // to the load that asked for it.
        int attempt = loadAttempt;
        // The script is true only when the hash continues right after '#' with
        // /pages/thirdParty/py and the body holds more than 100 characters of trimmed text.
        String script = "location.hash.indexOf('/pages/thirdParty/py') === 1"
                + " && document.body && document.body.innerText.trim().length > 100";
        // evaluateJavascript hands back the result as JSON text, so a ready page yields the string
        // true.
        wv.evaluateJavascript(script, value -> onCheckResult(attempt, value));
    }

    private void onCheckResult(int attempt, String value) {
        // Ignore results from an earlier load attempt
        if (!waitingSdk || attempt != loadAttempt) {
            return;
        }
        // Drops any poll still queued, for example one posted by onPageFinished, so only one is
        // rescheduled below.
        wv.removeCallbacks(checkRunnable);
        if ("true".equals(value)) {
            waitingSdk = false;
            wv.removeCallbacks(timeoutRunnable);
            loadingLayout.setVisibility(View.GONE);
        } else {
            // Not ready yet: poll again, so checking continues until success, an error or the 12 s
            // timeout.
            wv.postDelayed(checkRunnable, 500);
        }
    }

    private void loadSdkPage() {
        // Example: if attempt 1 hits the timeout and the user taps retry, loadAttempt becomes 2
        // and a late script result tagged 1 is ignored in onCheckResult.
        loadAttempt++;
        waitingSdk = true;
        sdkRetry.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        wv.setVisibility(View.VISIBLE);
        wv.removeCallbacks(checkRunnable);
        wv.removeCallbacks(timeoutRunnable);
        // Arms the overall deadline; showLoadError runs if no check succeeds within 12 s.
        wv.postDelayed(timeoutRunnable, 12000);
        // Appends _sdk with the current time in milliseconds, so each retry requests a distinct
        // URL and a cached response is not reused.
        String loadUrl = Uri.parse(url).buildUpon()
                .appendQueryParameter("_sdk", String.valueOf(System.currentTimeMillis()))
                .build().toString();
        wv.loadUrl(loadUrl);
        // Starts polling even if onPageFinished never fires.
        wv.postDelayed(checkRunnable, 500);
    }

    /**
     * Cancels both timers before changing views, so a queued check or timeout cannot reopen the
     * overlay; INVISIBLE keeps the WebView's space in the layout while the retry text shows.
     */
    private void showLoadError() {
        waitingSdk = false;
        wv.removeCallbacks(checkRunnable);
        wv.removeCallbacks(timeoutRunnable);
        wv.stopLoading();
        wv.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.GONE);
        sdkRetry.setVisibility(View.VISIBLE);
    }

    private void onRetryClick(View view) {
        // Restarts the full cycle under a new attempt number.
        loadSdkPage();
    }
}
