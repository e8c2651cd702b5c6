/*
 * Keeps one shared, mutable record of the signed-in user's profile and login state, and loads it
 * from an encrypted JSON file when the instance is created. logout() hands out that instance and
 * builds a new one from disk whenever none exists or userId is empty. Callers change the public
 * fields and then call persist() to write them back. clearAccount() and reset() wipe the fields
 * and write the empty state. The constructor can also move an older per-device file into place or
 * copy one in from the data directory.
 */
package com.telnelia.cuxiaopeiyin.api.user;

import android.Manifest;
import android.content.Context;
import android.util.AtomicFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.api.account.RequestSigner;
import com.telnelia.cuxiaopeiyin.data.account.AccountItem;
import com.telnelia.cuxiaopeiyin.data.account.AccountManager;
import com.telnelia.cuxiaopeiyin.data.account.AccountStore;
import com.telnelia.cuxiaopeiyin.api.account.LoginUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.mingyang.jni.curl.utils.CryptographicUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;

/**
 * 单例用户类
 */
public class UserInfo {

    /**
     * Static, so userId and sid are shared by every instance and keep their values after reset()
     * drops the singleton; the instance methods clear them too.
     */
    public static String userId = "";
    public static String sid="";
    private static UserInfo singleton;
    public String name = "";// 名字
    public String email = "";// 邮箱
    /**
     * Saved under the JSON key "sex"; 2 is the value a fresh or cleared record starts with.
     */
    public int sex = 2;// 性别
    public String qq = "";// QQ账号
    public String telephone = "";// 电话
    public String weixin = "";// 微信
    public String photo = "";// 头像
    public int netCoins = 0;// 网络币数量
    //登录方式
    public String loginType = "";
    public String phone = "";
    //密码
    public String password = "";

    public String unionId = "";
    public String openId = "";
    public String guestId = "";
    public String userCode = "";
    /** Session token of the signed-in account. */
    public String token = "";
    public String uuid = "";
    public boolean firstLogin = false;
    /** Non-empty once the works list was synced for this account. */
    public String mRecordsFlag = "";
    /** Set by a login: the inviter list is to be loaded on the home screen. */
    public boolean needLoadInvitors = false;
    /** The distribution channel of the signed-in account, for the account checks of the pay flow. */
    public static String MEMBER_TYPE = "";
    /** User id of the account that owns this session's pay relation. */
    public static String ownerId = "";
    public static int vipLevel = 0;
    /**
     * The name of the legacy file this record was first read from; deleteAccountFile() uses it to
     * remove that file after the current file has been written.
     */
    private String legacyAccountName = "";

    //省份
    public String province = "";
    //城市
    public String city = "";
    //地区
    public String area = "";

    /**
     * Kept as a string, written under "serverupdateindexinclient"; it starts at "0", but
     * clearAccount() and reset() set it to "".
     */
    public String serverUpdateIndex = "0";

    public boolean userApiLogin;
    public boolean pendingSync = false;

    public String deviceId = "";

    /**
     * Ids in insertion order without duplicates when added through addMusicId(); stored on disk as
     * one "|"-joined string.
     */
    public ArrayList<String> musicIds = new ArrayList<>();


    /**
     * Any read, decrypt or parse failure is caught, so the instance always gets built; fields not
     * yet read keep their defaults.
     */
    private UserInfo() {
        File accountFile = accountFile();
        File readFile = accountFile;
        // AtomicFile can recover from account.data.bak, so the legacy path is used only when
        // neither the file nor its backup exists.
        if (!accountFile.exists() && !new File(accountFile.getPath() + ".bak").exists()) {
            readFile = new File(getUserFilePath());
        }
        // This branch runs only when neither file exists. With the storage permission it copies
        // the first data-directory file that qualifies into the legacy path, deletes the source
        // and returns. That instance keeps all defaults; the next newly built instance reads the
        // copy.
        if (!readFile.exists() && !readFile.equals(accountFile)) {
            if (CommonUtils.hasPermission(MyApplication.getContext(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                try {
                    // 旧用户文件不存在时，从数据目录中找一个足够大的文件复制过来
                    List<File> fs = FileUtils.listFiles(AppPaths.getDataDir());
                    int i = 0;
                    while (i < fs.size()) {
                        File file = fs.get(i);
                        String path = file.getPath().replace("\\", "");

                        // Files whose path ends in "data" are skipped, and the size must be over
                        // 120 as reported by FileUtils.getFileSize.
                        if (!path.endsWith("data") && FileUtils.getFileSize(MyApplication.getContext(), path) > 120) {
                            File file1 = new File(path);
                            FileUtils.copyFile(file1, readFile);
                            file1.delete();
                            return;
                        }
                        i++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            FileInputStream fis = null;
            try {
                // The current file is opened through AtomicFile so a leftover backup is used in
                // place of a half-written file; a legacy file is read directly.
                fis = readFile.equals(accountFile)
                        ? new AtomicFile(accountFile).openRead()
                        : new FileInputStream(readFile);
                // The whole file is read in one call into a buffer sized by available(), then
                // decrypted with the same key that refreshUserInfo() encrypts with.
                byte[] fileByte = new byte[fis.available()];
                fis.read(fileByte);
                JSONObject jo = JSON.parseObject(new String(CipherUtils.decrypt(fileByte, "YOUR_ACCOUNT_FILE_KEY".getBytes())));

                if (jo.containsKey("name")) {
                    name = jo.getString("name");
                }
                if (jo.containsKey("sex")) {
                    sex = jo.getIntValue("sex");
                }
                if (jo.containsKey("qq")) {
                    qq = jo.getString("qq");
                }
                if (jo.containsKey("telephone")) {
                    telephone = jo.getString("telephone");
                }
                if (jo.containsKey("weixin")) {
                    weixin = jo.getString("weixin");
                }
                if (jo.containsKey("email")) {
                    email = jo.getString("email");
                }
                if (jo.containsKey("photo")) {
                    photo = jo.getString("photo");
                }
                if (jo.containsKey("netCoins")) {
                    netCoins = jo.getIntValue("netCoins");
                }
                if (jo.containsKey("authType")) {
                    loginType = jo.getString("authType");
                }
                if (jo.containsKey("authName")) {
                    phone = jo.getString("authName");
                }
                if (jo.containsKey("authPassword")) {
                    password = jo.getString("authPassword");
                }
                if (jo.containsKey("province")) {
                    province = jo.getString("province");
                }
                if (jo.containsKey("city")) {
                    city = jo.getString("city");
                }
                if (jo.containsKey("area")) {
                    area = jo.getString("area");
                }
                if (jo.containsKey("serverupdateindexinclient")) {
                    serverUpdateIndex = jo.getString("serverupdateindexinclient");
                }
                if (jo.containsKey("userid")) {
                    userId = jo.getString("userid");
                }
                if (jo.containsKey("deviceId")) {
                    deviceId = jo.getString("deviceId");
                }
                if (jo.containsKey("sid")) {
                    sid = jo.getString("sid");
                }
                token = nullToEmpty(jo.getString("token"));
                uuid = nullToEmpty(jo.getString("uuid"));
                mRecordsFlag = nullToEmpty(jo.getString("recordsFlag"));
                MEMBER_TYPE = com.telnelia.cuxiaopeiyin.ConfigStore.getInstance().channel;
                ownerId = userId;
                openId = nullToEmpty(jo.getString("authOpenid"));
                guestId = nullToEmpty(jo.getString("guestid"));
                userCode = nullToEmpty(jo.getString("usercode"));
                userApiLogin = jo.getBooleanValue("userApiLogin");
                // For a legacy file the file's own name is remembered, so it can be deleted once
                // clearAccount() has written the new file.
                legacyAccountName = readFile.equals(accountFile)
                        ? nullToEmpty(jo.getString("legacyAccountName"))
                        : readFile.getName();
                if (jo.containsKey("authUnionid")) {
                    unionId = jo.getString("authUnionid");
                }
                if (jo.containsKey("musicids")) {
                    parseMusicIds(jo.getString("musicids"));
                }
                if(jo.containsKey("newcomerCoupon")){
                    newcomerCoupon = jo.getBoolean("newcomerCoupon");
                }

                fis.close();
            } catch (Exception e) {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (Exception closeException) {
                        closeException.printStackTrace();
                    }

                }
                e.printStackTrace();
            }
            // Runs even when reading failed: an empty list is filled from AccountStore's account
            // ids.
            if (musicIds.size() == 0) {
                ArrayList<AccountItem> accountItems = AccountStore.getInstance(MyApplication.getContext()).getAccountList();
                for (int i = 0; i < accountItems.size(); i++) {
                    AccountItem accountItem = accountItems.get(i);
                    musicIds.add(accountItem.accountId);
                }
            }

        }
    }

    /**
     * Clears only the login cache, session token, uuid, records flag, auth identifiers and two
     * stored preferences; profile fields and authName/authPassword are left for the callers to clear.
     */
    private void resetLocalState(Context context) {
        RequestSigner.incrementCounter();
        loginType = "";
        openId = "";
        unionId = "";
        guestId = "";
        userCode = "";
        userApiLogin = false;
        token = "";
        uuid = "";
        mRecordsFlag = "";
        SharedPrefs.remove(context, "guestid");
        SharedPrefs.remove(context, "access_token");
    }

    /**
     * Names the legacy per-device file: "default" when both emptiness checks pass, otherwise the
     * MD5 file name of the device id plus "userinfo". A failure reading the device id counts as an
     * empty id.
     */
    public static String userFileName(){

        String deviceId;
        try {
            deviceId = CommonUtils.getDeviceId(MyApplication.getContext());
        } catch (Exception e0) {
            e0.printStackTrace();
            deviceId = "";
        }
        if (StringUtils.isEmpty("")&&StringUtils.isEmpty(
                deviceId)) {
            return "default";
        } else {
            return new MD5FileNameGenerator()
                    .generate(deviceId + "userinfo");

        }
    }


    /**
     * The current record lives in the app's private files directory under a fixed name.
     */
    private static File accountFile() {
        return new File(MyApplication.getContext().getFilesDir(), "account.data");
    }

    private void deleteAccountFile() {
        // Only names made of letters, digits, "_" or "-" are accepted, so the name cannot hold a
        // path separator and stays inside the data directory. An empty name fails the "+" and
        // returns.
        if (!legacyAccountName.matches("[a-zA-Z0-9_-]+")) {
            return;
        }
        File file = new File(AppPaths.getDataDir(), legacyAccountName);
        if (file.isFile()) {
            // AtomicFile.delete removes the file together with any .bak backup.
            new AtomicFile(file).delete();
        }
    }

    /**
     * Returns the shared instance. When userId is empty, each call builds a new instance and reads
     * the file again, so unsaved field changes on the old instance are dropped.
     */
    public static synchronized UserInfo getInstance() {
        if(singleton == null||StringUtils.isEmpty(userId)) {
            singleton = new UserInfo();
        }
        return singleton;
    }
    private static String getUserFilePath() {

        return AppPaths.getDataDir() + UserInfo.userFileName();
    }
    /**
     * Serializes every persisted field, encrypts it and writes it with AtomicFile. On success the
     * old file is replaced as a whole. On failure failWrite discards the partial write and the
     * method returns false.
     */
    private synchronized boolean refreshUserInfo(){

        JSONObject user = new JSONObject();
        user.put("name",name);
        user.put("sex",sex);
        user.put("qq",qq);
        user.put("telephone",telephone);
        user.put("weixin",weixin);
        user.put("email",email);
        user.put("photo",photo);
        user.put("netCoins",netCoins);
        user.put("authType",loginType);
        user.put("authName",phone);
        user.put("authPassword",password);
        user.put("authUnionid",unionId);
        user.put("authOpenid",openId);
        user.put("guestid",guestId);
        user.put("usercode",userCode);
        user.put("userApiLogin",userApiLogin);
        user.put("legacyAccountName",legacyAccountName);
        user.put("province",province);
        user.put("city",city);
        user.put("area",area);
        user.put("serverupdateindexinclient",serverUpdateIndex);
        user.put("userid",userId);
        user.put("sid",sid);
        user.put("musicids",joinMusicIds());
        user.put("newcomerCoupon",hasNewcomerCoupon());
        user.put("deviceId", deviceId);
        user.put("token", token);
        user.put("uuid", uuid);
        user.put("recordsFlag", mRecordsFlag);
        MEMBER_TYPE = com.telnelia.cuxiaopeiyin.ConfigStore.getInstance().channel;
        ownerId = userId;
        AtomicFile atomicFile = new AtomicFile(accountFile());
        FileOutputStream fos = null;
        boolean success = false;



        try {

            byte[] authUserData = CipherUtils.encrypt(user.toString().getBytes(), "YOUR_ACCOUNT_FILE_KEY".getBytes());

            fos = atomicFile.startWrite();
            fos.write(authUserData);
            atomicFile.finishWrite(fos);
            success = true;
        } catch ( IOException | RuntimeException e) {
            if (fos != null) {
                atomicFile.failWrite(fos);
            }
            e.printStackTrace();
        }
        return success;
    }

    static synchronized
    public UserInfo getInstance(Context context){
       // The context argument is ignored; this is the same as logout().
       return getInstance();
    }

    public boolean hasNewcomerCoupon() {
        return newcomerCoupon;
    }

    /**
     * Loaded from and saved under "newcomerCoupon"; neither clearAccount() nor reset() changes it.
     */
    private boolean newcomerCoupon = false ;

    /**
     * Returns the first non-empty of context, authName, email, or "" when all are empty.
     */
    public String clearPendingState() {
        if(StringUtils.isNotEmpty(name)) {
            return name;
        }else if(StringUtils.isNotEmpty(phone)) {
            return phone;
        }else if(StringUtils.isNotEmpty(email)) {
            return email;
        }else{
            return "";
        }
    }

    /**
     * Clears the profile but keeps deviceId. The cleared state is written before the legacy file
     * is deleted, and the delete happens only if that write succeeded. The sign-out notice goes
     * out last.
     */
    public void clearAccount(Context context) {
        resetLocalState(context);
        this.name = "";
        this.email = "";
        this.sex = 2;
        this.qq = "";
        this.telephone = "";
        this.weixin = "";
        this.photo = "";
        this.netCoins = 0;
        this.phone = "";
        this.password = "";
        this.province = "";
        this.city = "";
        this.area = "";
        this.serverUpdateIndex = "";
        this.password = "";
        this.userId = "";
        this.sid = "";
        this.musicIds = new ArrayList<>();
        this.serverUpdateIndex = "";
        SettingsStore.getInstance().setPushAlias("");
        SettingsStore.getInstance().setLastUserId("-1");
        new CryptographicUtils().setUserId("");
        MobclickAgent.onProfileSignOff();
        if (refreshUserInfo()) {
            deleteAccountFile();
        }
        AccountManager.get(context).onSignOut();
    }
    /**
     * Example: ["a","b","c"] gives "a|b|c", and an empty list gives "". Ids that contain "|" will
     * not read back as the same list.
     */
    public String joinMusicIds() {

        String joined = "";
        for (int i = 0; i < musicIds.size(); i++) {
            String musicId = musicIds.get(i);
            if (joined.length() != 0) {
                joined = joined + "|";
            }
            joined = joined + musicId;
        }
        return joined;
    }

    /**
     * Drops the singleton first, so the next logout() builds a new instance. This instance still
     * writes its cleared state, including an empty deviceId, so that new instance reads the empty
     * record.
     */
    public void reset(){
        resetLocalState(MyApplication.getContext());
       singleton = null;

        this.name = "";
        this.email = "";
        this.sex = 2;
        this.qq = "";
        this.telephone = "";
        this.weixin = "";
        this.photo = "";
        this.netCoins = 0;
        this.phone = "";
        this.password = "";
        this.province = "";
        this.city = "";
        this.area = "";
        this.serverUpdateIndex = "";
        this.password = "";
        this.userId = "";
        this.deviceId = "";
        this.sid = "";
        this.musicIds = new ArrayList<>();
        this.serverUpdateIndex = "";
        this.save();

    }

    /**
     * An empty string leaves the current list as it is. Anything else replaces it: "a|b" gives [a,
     * b], and "a||b" keeps an empty id between them.
     */
    public void parseMusicIds(String saved) {
        if (saved.length() == 0) {
            return;
        }
        musicIds = new ArrayList<>();
        String[] ids = saved.split("\\|");
        for (String id : ids) {
            musicIds.add(id);
        }
    }

    public void save() {
        refreshUserInfo();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Linear scan with equals; a null argument never matches a non-null stored id.
     */
    public boolean containsMusicId(String musicId) {
        for (int i = 0; i < musicIds.size(); i++) {
            if ((musicIds.get(i)).equals(musicId)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoggedIn() {
        return UserInfo.isLoggedIn(userId, sid, userApiLogin);
    }

    /**
     * A login made through the API with a user id and a session id; "0" and "null" count as
     * empty.
     */
    private static boolean isLoggedIn(String userId, String sid, boolean apiLogin) {
        return apiLogin && !LoginUtils.normalize(userId).isEmpty() && !LoginUtils.normalize(sid).isEmpty();
    }

    /**
     * True only when logged in and guestId is still non-empty after LoginUtils.normalize.
     */
    public boolean needsGuestBind() {
        return isLoggedIn() && !LoginUtils.normalize(guestId).isEmpty();
    }

    /**
     * Adds the id only when the scan finds no equal entry, so repeated calls with "x" store it
     * once.
     */
    public void addMusicId(String musicId) {
        int i = 0;
        while (i < musicIds.size()) {
            if ((musicIds.get(i)).equals(musicId)) {
                break;
            }
            i++;
        }
        if (i == musicIds.size()) {
            musicIds.add(musicId);
        }
    }

    /**
     * A member: the rights last fetched from the server say VIP.
     */
    public boolean isVip() {
        com.telnelia.cuxiaopeiyin.member.pay.VipInfo vipInfo =
                com.telnelia.cuxiaopeiyin.member.pay.PayManager.getInstance(MyApplication.getContext()).getCurrentUser();
        return isLoggedIn() && vipInfo != null && vipInfo.isVip();
    }

    /**
     * Signed in with a phone number or WeChat, not only as a visitor.
     */
    public boolean isBound() {
        return isLoggedIn() && (!LoginUtils.normalize(telephone).isEmpty()
                || !LoginUtils.normalize(weixin).isEmpty() || !LoginUtils.normalize(unionId).isEmpty());
    }

    /**
     * The login has no session any more and has to be renewed.
     */
    public boolean isExpired() {
        return !isLoggedIn() || LoginUtils.normalize(sid).isEmpty();
    }
}
