/*
 * Keeps the app's voice, playback, membership, quota and account values in a private preferences
 * file that is opened through one lazily created store. Most getters check contains() before
 * reading, fall back to a fixed default, and hide any exception, so a failed read returns the
 * default. Most setters write with commit() and discard errors. Some keys go through the
 * SharedPrefs helper with the same context instead of the prefs field. Call setup() before the
 * first getInstance() so that its context opens the file; init() drops the store so the next
 * getInstance() builds a new one.
 */
package com.telnelia.cuxiaopeiyin.bl.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is private, so callers get the one shared object only through getInstance().
 */
public class SettingsStore {
    /**
     * Null until the first getInstance() call, and set back to null by init().
     */
    private static SettingsStore instance;

    /**
     * Opened once in the constructor; every accessor that does not use the SharedPrefs helper
     * reads and writes through this handle.
     */
    private SharedPreferences prefs;
    /**
     * Whichever context getInstance() passed in. The SharedPrefs helper calls use it for the keys
     * they handle.
     */
    private Context context;

    private SettingsStore(Context context) {
        this.context = context;
        // The file name is fixed: renaming it would open a new, empty file, and every getter would
        // fall back to its default. MODE_PRIVATE limits access to this app.
        prefs = context.getSharedPreferences("iflytts", Context.MODE_PRIVATE);
    }

    /**
     * Stays null until setup() runs. getInstance() reads it only when it builds a new store.
     */
    private static Context appContext;

    /**
     * Runs before the base context is attached: a new process starts without a stored instance.
     */
    public static synchronized void init() {
        // Only the static reference is cleared. Callers that still hold the old store keep using
        // it and its open prefs handle.
        instance = null;
    }

    /**
     * Keeps the application context that the store opens its preferences with.
     */
    public static synchronized void setup(Context application) {
        // The application context is used so the store does not hold on to a short-lived context.
        // If getApplicationContext() returns null, the passed object itself is kept.
        appContext = application.getApplicationContext() != null ? application.getApplicationContext() : application;
    }

    /**
     * synchronized stops two threads from each building a store when both see a null instance at
     * the same moment.
     */
    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            // The context chosen here stays fixed for the life of this instance. If setup() runs
            // later, it has no effect until init() clears the instance.
            instance = new SettingsStore(appContext != null ? appContext : MyApplication.getInstance());
        }
        return instance;
    }

    public void setCharacterPackageVersion(int version) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("characterPackageVersion", version);
            // commit() writes to disk before it returns, so the value is stored once the setter
            // finishes. Its boolean result is ignored, as in every other setter here.
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getCharacterPackageVersion() {
        int version = 0;
        try {
            // Both an absent key and an exception give 0; for example, a value stored under this
            // key with another type makes getInt throw, and the catch returns the default.
            if (prefs.contains("characterPackageVersion")) {
                version = prefs.getInt("characterPackageVersion", 0);
            }
        } catch (Exception e) {
        }
        return version;
    }

    public void setBackgroundMusicUrl(String url) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("BackgroundMusicUrl", url);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setBackgroundMusicName(String name) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("BackgroundMusicName", name);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getBackgroundMusicName() {
        String name = "";

        try {
            if (prefs.contains("BackgroundMusicName")) {
                name = prefs.getString("BackgroundMusicName", "");
            }
        } catch (Exception e) {
            // The only getter here that prints the exception; the other getters ignore theirs
            // without a trace.
            e.printStackTrace();
        }

        return name;
    }

    public void setVoiceSpeed(int speed) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("VoiceSpeed", speed);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * The speed is stored as an int but returned as text: setVoiceSpeed(80) gives "80", and an
     * absent key gives "50".
     */
    public String getVoiceSpeed() {
        String speed = "50";

        try {
            if (prefs.contains("VoiceSpeed")) {
                speed = String.valueOf(prefs.getInt("VoiceSpeed", 50));
            }
        } catch (Exception e) {
        }

        return speed;
    }

    public void setVoiceEmotion(String emotion) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VoiceEmotion", emotion);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getVoiceEmotion() {
        String emotion = "";

        try {
            if (prefs.contains("VoiceEmotion")) {
                // String.valueOf would turn a null from getString into the text "null" instead of
                // returning null.
                emotion = String.valueOf(prefs.getString("VoiceEmotion", ""));
            }
        } catch (Exception e) {
        }

        return emotion;
    }

    public void setIsVoiceEmotion(boolean isVoiceEmotion) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsVoiceEmotion", isVoiceEmotion);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean isVoiceEmotion() {
        boolean isVoiceEmotion = false;

        try {
            if (prefs.contains("IsVoiceEmotion")) {
                isVoiceEmotion = prefs.getBoolean("IsVoiceEmotion", false);
            }
        } catch (Exception e) {
        }

        return isVoiceEmotion;
    }

    public void setVoiceEmotionPosition(int position) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("VoiceEmotionPosition", position);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setIsShowText(String isShowText) {
        // When StringUtils.isEmpty reports the value empty, "0" is stored in its place.
        if (StringUtils.isEmpty(isShowText)) {
            isShowText = "0";
        }

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("IsShowText", isShowText);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setVipTextSize(String vipTextSize) {
        // The "0" default keeps this value parseable by Integer.parseInt in getRemainingVipText.
        if (StringUtils.isEmpty(vipTextSize)) {
            vipTextSize = "0";
        }

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VipTextSize", vipTextSize);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getVipTextSize() {
        String vipTextSize = "0";

        try {
            if (prefs.contains("VipTextSize")) {
                vipTextSize = prefs.getString("VipTextSize", "0");
            }
        } catch (Exception e) {
        }

        return vipTextSize;
    }

    public String getVipDays() {
        // Read through the SharedPrefs helper rather than prefs. The cast assumes the helper
        // returns an object of the default's type, a String.
        return (String) SharedPrefs.get(context, "VipDays", "0");
    }

    public void setVipDays(String vipDays) {
        if (StringUtils.isEmpty(vipDays)) {
            vipDays = "0";
        }

        SharedPrefs.put(context, "VipDays", vipDays);
    }

    public String getSVipDays() {
        return (String) SharedPrefs.get(context, "SVipDays", "0");
    }

    public void setSVipDays(String vipDays) {
        if (StringUtils.isEmpty(vipDays)) {
            vipDays = "0";
        }

        SharedPrefs.put(context, "SVipDays", vipDays);
    }

    public void setSVipStatus(String vipStatus) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SVipStatus", vipStatus);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getSVipStatus() {
        String sVipStatus = "";

        try {
            if (prefs.contains("SVipStatus")) {
                sVipStatus = prefs.getString("SVipStatus", "");
            }
        } catch (Exception e) {
        }

        return sVipStatus;
    }

    public void setUpSVipMonth(String cnt) {
        // parseInt is not guarded, so a null or non-numeric count throws NumberFormatException to
        // the caller before anything is stored.
        int upSVipMonth = Integer.parseInt(cnt);
        // Only the upper end is capped: "120" is stored as "99", and "-3" is stored unchanged as
        // "-3".
        if (upSVipMonth > 99) {
            upSVipMonth = 99;
        }
        // Stored as text, to match the String default and cast in getUpSVipMonth.
        SharedPrefs.put(context, "UpSVipMonth", upSVipMonth + "");
    }

    public String getUpSVipMonth() {
        return (String) SharedPrefs.get(context, "UpSVipMonth", "0");
    }

    public void setVipEndTime(String vipEndTime) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VipEndTime", vipEndTime);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getVipEndTime() {
        String vipEndTime = "";

        try {
            if (prefs.contains("VipEndTime")) {
                vipEndTime = prefs.getString("VipEndTime", "");
            }
        } catch (Exception e) {
        }

        return vipEndTime;
    }

    public void setSVipEndTime(String vipEndTime) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SVipEndTime", vipEndTime);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getSVipEndTime() {
        // Read through SharedPrefs.get with an empty-string default and cast to String.
        return (String) SharedPrefs.get(context, "SVipEndTime", "");
    }

    public String getVipStatus() {
        String vipStatus = "";

        try {
            if (prefs.contains("VipStatus")) {
                vipStatus = prefs.getString("VipStatus", "");

                // There are three outcomes: an absent key gives "", a stored empty value gives
                // "-1", and anything else is returned as stored.
                if (StringUtils.isEmpty(vipStatus)) {
                    vipStatus = "-1";
                }
            }
        } catch (Exception e) {
        }

        return vipStatus;
    }

    public void setVipStatus(String vipStatus) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // An empty status is written as "-1", so after this setter a later read returns "-1"
            // instead of "".
            editor.putString("VipStatus", StringUtils.isEmpty(vipStatus) ? "-1" : vipStatus);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setViptextnum(String viptextnum) {
        if (StringUtils.isEmpty(viptextnum)) {
            viptextnum = "0";
        }

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("viptextnum", viptextnum);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getViptextnum() {
        String viptextnum = "0";

        try {
            if (prefs.contains("viptextnum")) {
                viptextnum = prefs.getString("viptextnum", "0");
            }
        } catch (Exception e) {
        }

        return viptextnum;
    }

    public void setSviptextnumMonth(String sviptextnumMonth) {
        if (StringUtils.isEmpty(sviptextnumMonth)) {
            sviptextnumMonth = "0";
        }

        // Written through the SharedPrefs helper; empty input is normalised to "0" first.
        SharedPrefs.put(context, "sviptextnumMonth", sviptextnumMonth);
    }

    public void setViptextnumMonth(String viptextnumMonth) {
        if (StringUtils.isEmpty(viptextnumMonth)) {
            viptextnumMonth = "0";
        }

        // Same normalisation and helper as setSviptextnumMonth, under a separate key.
        SharedPrefs.put(context, "viptextnumMonth", viptextnumMonth);
    }

    public void setVoicePersonId(String id) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VoicePersonId", id);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getVoicePersonId() {
        // The fallback id is also the value compared below, so a stored "al_sijia" and an absent
        // key are treated the same way.
        String id = "al_sijia";

        try {
            if (prefs.contains("VoicePersonId")) {
                id = prefs.getString("VoicePersonId", "al_sijia");
            }
        } catch (Exception e) {
        }

        // The default voice falls back to the first anchor when it is disabled
        if (id.equals("al_sijia")) {
            // The first element is the fallback, so anchor order decides the substitute voice.
            if (!AnchorManager.instance().isSiJiaEnable) {
                // The size check keeps get(0) from throwing. With no anchors loaded, the default
                // id is returned even when it is disabled.
                if (AnchorManager.instance().getAnchors().size() > 0) {
                    // The substitute is worked out on every read and never written back. For
                    // example, with no stored id, isSiJiaEnable false and anchors [A, B], the
                    // result is A's id.
                    id = AnchorManager.instance().getAnchors().get(0).getDetail().getAnchor().getId();
                }
            }
        }

        return id;
    }

    public void setVoicePersonName(String name) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VoicePersonName", name);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getVoicePersonName() {
        // The literal default name is also the value tested below, mirroring the id logic in
        // getVoicePersonId.
        String name = "思佳";

        try {
            if (prefs.contains("VoicePersonName")) {
                name = prefs.getString("VoicePersonName", "思佳");
            }
        } catch (Exception e) {
        }

        // The default voice falls back to the first anchor when it is disabled
        if (name.equals("思佳")) {
            if (!AnchorManager.instance().isSiJiaEnable) {
                if (AnchorManager.instance().getAnchors().size() > 0) {
                    // This takes the same first anchor as getVoicePersonId, so when both fall back
                    // they name the same voice. Each getter tests only its own key, though, so one
                    // can fall back while the other does not.
                    name = AnchorManager.instance().getAnchors().get(0).getDetail().getAnchor().getName();
                }
            }
        }

        return name;
    }

    public void setVoicePersonIcon(int personIcon) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("VoicePersonIcon", personIcon);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getVoicePersonIcon() {
        // The default is a drawable resource id. The stored value is an int resource id, not a
        // file path.
        int icon = R.mipmap.woman_1;

        try {
            if (prefs.contains("VoicePersonIcon")) {
                icon = prefs.getInt("VoicePersonIcon", R.mipmap.woman_1);
            }
        } catch (Exception e) {
        }

        return icon;
    }

    public void setIsSVipVoicePerson(String isSVip) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Only the exact text "1" stores true; anything else, including "0", stores false. A
            // null argument throws inside the try, so nothing is written.
            editor.putBoolean("IsSVipVoicePerson", isSVip.equals("1"));
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean isSVipVoicePerson() {
        boolean isSVipVoicePerson = false;

        try {
            if (prefs.contains("IsSVipVoicePerson")) {
                isSVipVoicePerson = prefs.getBoolean("IsSVipVoicePerson", false);
            }
        } catch (Exception e) {
        }

        return isSVipVoicePerson;
    }

    public void setVoiceLanguage(String lg) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VoiceLanguage", lg);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getVoiceLanguage() {
        // Default language code "zh" when nothing is stored.
        String lg = "zh";

        try {
            if (prefs.contains("VoiceLanguage")) {
                lg = String.valueOf(prefs.getString("VoiceLanguage", "zh"));
            }
        } catch (Exception e) {
        }

        return lg;
    }

    public void setVoiceDegree(String degree) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("VoiceDegree", degree);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getVoiceDegree() {
        String degree = "";

        try {
            if (prefs.contains("VoiceDegree")) {
                degree = String.valueOf(prefs.getString("VoiceDegree", ""));
            }
        } catch (Exception e) {
        }

        return degree;
    }

    public float getTextVolume() {
        // Volumes are floats with a 0.5 default when the key is absent.
        float volume = 0.5F;

        try {
            if (prefs.contains("TextVolume")) {
                volume = prefs.getFloat("TextVolume", 0.5F);
            }
        } catch (Exception e) {
        }

        return volume;
    }

    public void setTextVolume(float volume) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("TextVolume", volume);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setIsBackgroundMusic(boolean isBackgroundMusic) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsBackgroundMusic", isBackgroundMusic);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean isBackgroundMusic() {
        // Background music counts as on until it is explicitly turned off.
        boolean isBackgroundMusic = true;

        try {
            if (prefs.contains("IsBackgroundMusic")) {
                isBackgroundMusic = prefs.getBoolean("IsBackgroundMusic", true);
            }
        } catch (Exception e) {
        }

        return isBackgroundMusic;
    }

    public void setBackgroundMusicVolume(float volume) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("BackgroundMusicVolume", volume);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public float getBackgroundMusicVolume() {
        float volume = 0.5F;

        try {
            if (prefs.contains("BackgroundMusicVolume")) {
                volume = prefs.getFloat("BackgroundMusicVolume", 0.5F);
            }
        } catch (Exception e) {
        }

        return volume;
    }

    /**
     * The same key is written by setBgmPath in the music section below.
     */
    public String getBackgroundMusicPath() {
        String path = "";

        try {
            if (prefs.contains("BackgroundMusicPath")) {
                path = prefs.getString("BackgroundMusicPath", "");
            }
        } catch (Exception e) {
        }

        return path;
    }

    public void setBackgroundMusicVersion(int version) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("BackgroundMusicVersion", version);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getBackgroundMusicVersion() {
        int version = 0;

        try {
            if (prefs.contains("BackgroundMusicVersion")) {
                version = prefs.getInt("BackgroundMusicVersion", 0);
            }
        } catch (Exception e) {
        }

        return version;
    }

    public void setTextSamplesVersion(int version) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("TextSamplesVersion", version);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getTextSamplesVersion() {
        // Unlike the other version getters, the default here is 1, not 0.
        int version = 1;

        try {
            if (prefs.contains("TextSamplesVersion")) {
                version = prefs.getInt("TextSamplesVersion", 1);
            }
        } catch (Exception e) {
        }

        return version;
    }

    public void setRecordSamplesVersion(int version) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("RecordSamplesVersion", version);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getRecordSamplesVersion() {
        int version = 0;

        try {
            if (prefs.contains("RecordSamplesVersion")) {
                version = prefs.getInt("RecordSamplesVersion", 0);
            }
        } catch (Exception e) {
        }

        return version;
    }

    public void setFreeTextSize(String freeTextSize) {
        if (StringUtils.isEmpty(freeTextSize)) {
            freeTextSize = "0";
        }

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FreeTextSize", freeTextSize);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getFreeTextSize() {
        String freeTextSize = "0";

        try {
            if (prefs.contains("FreeTextSize")) {
                freeTextSize = prefs.getString("FreeTextSize", "0");
            }
        } catch (Exception e) {
        }

        return freeTextSize;
    }

    public void setFreeTextNum(String freeTextNum) {
        if (StringUtils.isEmpty(freeTextNum)) {
            freeTextNum = "0";
        }

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FreeTextNum", freeTextNum);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getFreeTextNum() {
        String freeTextNum = "0";

        try {
            if (prefs.contains("FreeTextNum")) {
                freeTextNum = prefs.getString("FreeTextNum", "0");
            }
        } catch (Exception e) {
        }

        return freeTextNum;
    }

    /**
     * Both values are stored as text and parsed here. The setters turn empty input into "0", but
     * stored non-numeric text still throws NumberFormatException. With size "1000" and used "250"
     * the result is 750; it is negative when used exceeds size.
     */
    public int getRemainingFreeText() {
        int freeTextSize = Integer.parseInt(getFreeTextSize());
        int freeTextNum = Integer.parseInt(getFreeTextNum());

        return freeTextSize - freeTextNum;
    }

    /**
     * Same subtraction with the VIP keys: size "500" and used "100" give 400.
     */
    public int getRemainingVipText() {
        int vipTextSize = Integer.parseInt(getVipTextSize());
        int vipTextNum = Integer.parseInt(getViptextnum());

        return vipTextSize - vipTextNum;
    }

    public int getTotalVipCount() {
        // Adds the two remaining quotas: 400 VIP and 750 free give 1150. Either part can be
        // negative, which lowers the total.
        return getRemainingVipText() + getRemainingFreeText();
    }

    public void setIsToday(String isToday) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("isToday", isToday);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getIsToday() {
        // Default "0" when no day flag has been stored.
        String isToday = "0";

        try {
            if (prefs.contains("isToday")) {
                isToday = prefs.getString("isToday", "0");
            }
        } catch (Exception e) {
        }

        return isToday;
    }

    public void setTodayCoins(int coins) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("todayCoins", coins);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getTodayCoins() {
        int todayCoins = 0;

        try {
            if (prefs.contains("todayCoins")) {
                todayCoins = prefs.getInt("todayCoins", 0);
            }
        } catch (Exception e) {
        }

        return todayCoins;
    }

    public void setConsumeNum(int cnt) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("consume_num", cnt);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getConsumeNum() {
        int consume_num = 0;

        try {
            if (prefs.contains("consume_num")) {
                consume_num = prefs.getInt("consume_num", 0);
            }
        } catch (Exception e) {
        }

        return consume_num;
    }

    public void setDelAds(boolean delAds) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsDelAds", delAds);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public String getFeedBackUrl() {
        String url = "";

        try {
            if (prefs.contains("FeedBackUrl")) {
                url = prefs.getString("FeedBackUrl", "");
            }
        } catch (Exception e) {
        }

        return url;
    }

    public void setFeedBackUrl(String feedBackUrl) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FeedBackUrl", feedBackUrl);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setAnchorDetailVersion(int version) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("AnchorDetailVersion", version);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public int getAnchorDetailVersion() {
        int version = 1;

        try {
            if (prefs.contains("AnchorDetailVersion")) {
                version = prefs.getInt("AnchorDetailVersion", 1);
            }
        } catch (Exception e) {
        }

        return version;
    }

    public int getRechargeVersion() {
        int rechargeVersion = 0;

        try {
            if (prefs.contains("rechargeVersion")) {
                rechargeVersion = prefs.getInt("rechargeVersion", 0);
            }
        } catch (Exception e) {
        }

        return rechargeVersion;
    }

    public void setRechargeVersion(int version) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("rechargeVersion", version);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setRealVideoUrl(String url) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("RealVideoUrl", url);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean isClipboardEnable() {
        // On API level 29 and above this returns false whatever was stored. On lower levels the
        // stored flag applies, with a default of true.
        if (Build.VERSION.SDK_INT >= 29) {
            return false;
        }
        boolean isClipboardEnable = true;

        try {
            if (prefs.contains("IsClipboardEnable")) {
                isClipboardEnable = prefs.getBoolean("IsClipboardEnable", true);
            }
        } catch (Exception e) {
        }

        return isClipboardEnable;
    }

    public void setClipboardEnable(boolean clipboardEnable) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsClipboardEnable", clipboardEnable);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setShowNextTip(boolean isNextTip) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ISShowNextTip", isNextTip);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean isShowNextTip() {
        // Defaults to true, so the tip shows until it is turned off.
        boolean isShowNextTip = true;

        try {
            if (prefs.contains("ISShowNextTip")) {
                isShowNextTip = prefs.getBoolean("ISShowNextTip", true);
            }
        } catch (Exception e) {
        }

        return isShowNextTip;
    }

    public void setShowFeedBack(boolean show) {
        // Passes a boolean to the helper; isShowFeedBack reads it back with a Boolean default.
        SharedPrefs.put(context, "IsShowFeedBack", show);
    }

    public boolean isShowFeedBack() {
        // The cast to Boolean assumes the helper returns the default's type when the key is
        // absent.
        return (Boolean) SharedPrefs.get(context, "IsShowFeedBack", Boolean.FALSE);
    }

    public void saveVoiceList(List<AnchorDetail.AnchorBean> voiceList) {
        try {
            // Gson serialises the whole list to one JSON array string. Any exception is swallowed,
            // so the previous value is kept.
            String json = new Gson().toJson(voiceList);
            SharedPrefs.put(context, "VoiceList", json);
        } catch (Exception e) {
        }
    }

    public List<AnchorDetail.AnchorBean> getVoiceList() {
        List<AnchorDetail.AnchorBean> list = new ArrayList<>();

        // When nothing has been saved, this built-in JSON array of three anchor entries is parsed
        // instead. Its first id matches the default id used elsewhere in this class.
        String json = (String) SharedPrefs.get(context,
                "VoiceList",
                "[{\"id\":\"al_sijia\",\"issvip\":\"0\",\"lg\":\"zh_en\",\"name\":\"思佳\",\"url\":\"http://media.ttsapp.example/audio/voicepersion/al_sijia_i_1.mp3\"},{\"id\":\"tx_101004\",\"issvip\":\"0\",\"lg\":\"cn\",\"name\":\"智云\",\"url\":\"http://media.ttsapp.example/audio/voicepersion/tx_101004_i.mp3\"},{\"id\":\"al_sijing\",\"issvip\":\"0\",\"lg\":\"zh\",\"name\":\"思婧\",\"url\":\"http://media.ttsapp.example/audio/voicepersion/al_sijing_i.mp3\"}]");

        Gson convertUtils = new Gson();

        // Parsing happens outside any try, so stored text that is not a JSON array throws to the
        // caller. Each element is converted on its own with the same Gson object.
        for (JsonElement node : new JsonParser().parse(json).getAsJsonArray()) {
            list.add(convertUtils.fromJson(node,
                    AnchorDetail.AnchorBean.class));
        }

        return list;
    }

    public void setMultiVoiceList(List<VoicePerson> voiceList) {
        try {
            String json = new Gson().toJson(voiceList);
            // Written straight through prefs, while saveVoiceList uses the SharedPrefs helper.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("MultiVoiceList", json);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Removing the key makes the next getMultiVoiceList return its built-in default list. There is
     * no try block here, unlike the setters.
     */
    public void clearMultiVoiceList() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MultiVoiceList");
        editor.commit();
    }

    public List<VoicePerson> getMultiVoiceList() {
        List<VoicePerson> voiceList = new ArrayList<>();

        // The default is four dialogue lines that alternate between two voice ids. Gson matches
        // these JSON keys to VoicePerson's field names or serialized names.
        String json = prefs.getString("MultiVoiceList", "[{\"icon\":\"0\",\"id\":\"al_sijia\",\"intput\":\"你好，你叫什么名字？\",\"name\":\"思佳\"},{\"icon\":\"0\",\"id\":\"al_sicheng\",\"intput\":\"我叫免费文字转语音!\",\"name\":\"思诚\"},{\"icon\":\"0\",\"id\":\"al_sijia\",\"intput\":\"[1秒]你多大了？\",\"name\":\"思佳\"},{\"icon\":\"0\",\"id\":\"al_sicheng\",\"intput\":\"我三岁了\",\"name\":\"思诚\"}]");

        Gson convertUtils = new Gson();

        // Same per-element conversion as getVoiceList. A stored value that is not an array throws
        // here.
        for (JsonElement node : new JsonParser().parse(json).getAsJsonArray()) {
            voiceList.add(convertUtils.fromJson(node, VoicePerson.class));
        }

        return voiceList;
    }

    /**
     * The helpers below serve the later sections. Writes commit synchronously and ignore the
     * result; reads skip the contains() check and return the default on an absent key or an
     * exception.
     */
    private void putString(String key, String value) {
        try {
            prefs.edit().putString(key, value).commit();
        } catch (Exception e) {
        }
    }

    private String readString(String key, String def) {
        try {
            return prefs.getString(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    private void putBoolean(String key, boolean value) {
        try {
            prefs.edit().putBoolean(key, value).commit();
        } catch (Exception e) {
        }
    }

    private boolean readBoolean(String key, boolean def) {
        try {
            return prefs.getBoolean(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    // ========== cached membership profile (PayManager) ==========

    /** Account the cached profile belongs to: its login type. */
    public void setAccountId(String accountId) {
        // getUserId reads this same key, so it returns what was passed here. setUserId writes a
        // separate key, PendingUserId.
        putString("ProfileAccountId", accountId);
    }

    public String getUserId() {
        // Returns the value last passed to setAccountId, or an empty string.
        return readString("ProfileAccountId", "");
    }

    /** Account the cached profile belongs to: its user id. */
    public void setAccountName(String accountName) {
        putString("ProfileAccountName", accountName);
    }

    public String getToken() {
        // Reads the key written by setAccountName. setToken stores under PendingToken, which this
        // getter does not read.
        return readString("ProfileAccountName", "");
    }

    /** The rights reply the profile was parsed from. */
    public void setSeq(String rawJson) {
        // Stored as raw text; getProfile returns it unparsed, with an empty string when absent.
        putString("ProfileJson", rawJson);
    }

    public String getProfile() {
        return readString("ProfileJson", "");
    }

    // ========== pending pay state ==========

    public void setUserId(String userId) {
        putString("PendingUserId", userId);
    }

    public void setToken(String token) {
        putString("PendingToken", token);
    }

    public void setLevel(String level) {
        putString("PendingLevel", level);
    }

    // ========== voice and synthesis ==========

    /** The first voice of the catalogue, used when none was chosen. */
    public String getDefaultAnchorId() {
        // A constant. Unlike getVoicePersonId, it does not consult AnchorManager.
        return "al_sijia";
    }

    /** The name the chosen voice is filed under. */
    public String getVoiceCategory() {
        // Delegates to getVoicePersonName, so the fallback to the first anchor's name applies here
        // too.
        return getVoicePersonName();
    }

    public String getPitch() {
        // Returned as text with a "50" default when the key is absent.
        return readString("VoicePitch", "50");
    }


    public String getPrefixShareUrl() {
        return readString("PrefixShareUrl", "");
    }

    public void setChunkLength(int length) {
        try {
            // Stored as an int, unlike the string helpers around it; errors are swallowed.
            prefs.edit().putInt("ChunkLength", length).commit();
        } catch (Exception e) {
        }
    }

    public void setCounting(boolean counting) {
        putBoolean("Counting", counting);
    }

    public void setSelected(boolean selected) {
        putBoolean("Selected", selected);
    }

    public void setSynthesizing(boolean synthesizing) {
        putBoolean("Synthesizing", synthesizing);
    }

    public void setInputText(String text) {
        putString("InputText", text);
    }

    public void setCacheKey(String key) {
        putString("CacheKey", key);
    }

    /** Usage reports of the synthesis are sent. */
    public boolean isReportEnabled() {
        // Defaults to true, so reports stay on until a false value is stored under this key.
        return readBoolean("ReportEnabled", true);
    }

    // ========== music ==========

    /** Remembers a paid piece of music as unlocked for the account. */
    public void recordConsume(String musicId) {
        // This does not touch the preferences file: the music id goes into the UserInfo singleton,
        // and save() runs after the add so the new id is included.
        UserInfo user = UserInfo.getInstance();
        user.addMusicId(musicId);
        user.save();
    }

    public void setBgmPath(String path) {
        // Shares its key with getBackgroundMusicPath, which reads it back with an empty-string
        // default.
        putString("BackgroundMusicPath", path);
    }

    /** Number of online music pieces the cached list was saved with. */
    public int getCacheLimit() {
        try {
            // Reads the key written by saveCacheCount; 0 when absent or on error.
            return prefs.getInt("OnlineMusicCount", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public void saveCacheCount(int count) {
        try {
            // Saving the count here changes what getCacheLimit returns on the next read.
            prefs.edit().putInt("OnlineMusicCount", count).commit();
        } catch (Exception e) {
        }
    }

    public void setChannelName(String name) {
        putString("ChannelName", name);
    }

    public void setHomeTab(String name) {
        putString("HomeTab", name);
    }

    // ========== account ==========

    public void setPushAlias(String alias) {
        putString("PushAlias", alias);
    }

    public void setLastUserId(String userId) {
        putString("LastUserId", userId);
    }

    public void setNeedRefresh(boolean needRefresh) {
        putBoolean("NeedRefresh", needRefresh);
    }

    public void setVipPrompted(boolean prompted) {
        putBoolean("VipPrompted", prompted);
    }
}
