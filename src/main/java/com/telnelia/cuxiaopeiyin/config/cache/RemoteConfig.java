package com.telnelia.cuxiaopeiyin.config.cache;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

/**
 * The server's gray-control settings (request 1076, GrayControl): text limits, prices, switches and
 * the versions of the cached catalogues. The last reply is kept in the preferences, so the values
 * stay known offline; a value the server did not send gives its default.
 */
public class RemoteConfig {
    private static RemoteConfig instance;

    private final Context context;
    /** The last reply's data object. */
    public JsonObject cache = new JsonObject();

    public String miniProgramStartPath = "";
    public String recordPrice = "";

    public interface VerifyCallback {
        void finish();
    }

    private RemoteConfig(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        load((String) SharedPrefs.get(this.context, "remote_config", ""));
    }

    public static synchronized RemoteConfig getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfig(context);
        }
        return instance;
    }

    private void load(String json) {
        try {
            if (json != null && !json.isEmpty()) {
                cache = new JsonParser().parse(json).getAsJsonObject();
            }
        } catch (RuntimeException e) {
            cache = new JsonObject();
        }
        miniProgramStartPath = getString("miniProgramStartPath", "");
        recordPrice = String.valueOf(getRecordPrice());
    }

    /**
     * Fetches the settings again; the reply replaces the kept one.
     */
    public void refresh() {
        refresh(null);
    }

    private void refresh(final VerifyCallback callback) {
        AuthHelper.request(context, "1076", "", new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                SharedPrefs.put(context, "remote_config", result);
                load(result);
                if (callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void onFailed(String msg) {
                if (callback != null) {
                    callback.finish();
                }
            }
        });
    }

    /**
     * Refreshes the settings before the splash screen goes on; the callback runs either way.
     */
    public void checkStoreVerifyAd(VerifyCallback callback) {
        refresh(callback);
    }

    private String getString(String key, String def) {
        JsonElement value = cache.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : def;
    }

    private long getLong(String key, long def) {
        try {
            return Long.parseLong(getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private int getInt(String key, int def) {
        return (int) getLong(key, def);
    }

    private boolean getBoolean(String key, boolean def) {
        String value = getString(key, def ? "1" : "0");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    // ========== limits ==========

    /** How long all screens may stay stopped before the settings are refreshed, in ms (sent in seconds). */
    public long getIdleDelay() {
        return getLong("idleDelay", 30 * 60L) * 1000L;
    }

    public int getMaxTextLength() {
        return getInt("textLimit", 5000);
    }

    public int getVipMaxTextSize() {
        return getInt("vipTextLimit", 10000);
    }

    public int getMinLength() {
        return getInt("minLength", 1);
    }

    /** Characters a text may have and still be saved free. */
    public int getFreeTextNum() {
        return getInt("freeTextNum", 300);
    }

    public int getFreeSaveTextSize() {
        return getInt("freeSaveTextSize", 300);
    }

    /** Below this length a text is synthesized in one request. */
    public int getSyncTextSize() {
        return getInt("syncTextSize", 300);
    }

    public int getDelaySeconds() {
        return getInt("delaySeconds", 600);
    }

    public int getDelayMillis() {
        return getInt("delayMillis", 5000);
    }

    public int getCheckMask() {
        return getInt("checkMask", 0);
    }

    /** Words that must not appear in a text to export, "|"-separated. */
    public String getSensitiveWords() {
        return getString("sensitiveWords", "");
    }

    /** Labels of the text scan that block an export, ","-separated. */
    public String getLabelWords() {
        return getString("labelWords", "");
    }

    // ========== prices and switches ==========

    public int getRecordPrice() {
        return getInt("recordPrice", 10);
    }

    /** Invite commission rates, ";"-separated. */
    public String getRateConfig() {
        return getString("rateConfig", "0.1;0.05");
    }

    public String getHost() {
        return getString("host", "");
    }

    /** Whether the app info names the mini-program start path rather than the help page. */
    public boolean getMaxTextSize() {
        return getBoolean("maxTextSize", false);
    }

    public boolean isWechatPayEnabled() {
        return getBoolean("wxPayShown", true);
    }

    public boolean isFeatureEnabled() {
        return getBoolean("featureEnabled", false);
    }

    public boolean isEarnCoinEnabled() {
        return getBoolean("earnCoin", false);
    }

    public boolean isSVipVoicePerson() {
        return getBoolean("svipVoice", false);
    }

    public boolean isBindVivo() {
        return getBoolean("bindVivo", false);
    }

    public boolean isHuaweiBindVisitor() {
        return getBoolean("huaweiBindVisitor", false);
    }

    /** Coupons are offered after login. */
    public boolean getCouponTime() {
        return getBoolean("couponTime", false);
    }

    /** How long a claimed coupon stays valid, in seconds. */
    public long getClaimTime() {
        return getLong("claimTime", 24 * 60 * 60L);
    }

    // ========== catalogue versions ==========

    public int getOnlineMusicCount() {
        return getInt("musicVersion", 0);
    }

    public int getRecordSamplesVersion() {
        return getInt("sampleVersion", 0);
    }

    public int getTextSamplesVersion() {
        return getInt("sampleVersion", 0);
    }

    public int getAnchorDetailVersion() {
        return getInt("anchorVersion", 0);
    }

    public int getRechargeVersion() {
        return getInt("chargeVersion", 0);
    }
}
