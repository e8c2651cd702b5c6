/*
 * Process-wide Application that holds its own singleton, counts started activities and runs
 * start-up work in stages. attachBaseContext and onCreate do only light setup and reset the stored
 * permission consent after an upgrade. After consent, initServices runs initComponents once; it
 * sets up SDKs and registers the lifecycle callbacks, and may go on to initAfterPermissionGranted,
 * which loads caches and copies sample files once per process. When the started-activity count
 * drops to zero, a timer later sets pendingRefresh, and the next activity start refreshes the
 * remote config. fetchOaid derives the device id, and clearAllData and restartApp wipe state and
 * relaunch from the splash screen.
 */
package com.telnelia.cuxiaopeiyin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.SharedPrefs;

import com.bun.miitmdid.core.JLibrary;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.PersonalInfo;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.MediaItem;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.SamplesManager;
import com.telnelia.cuxiaopeiyin.data.MusicApi.ConfigKt;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.export.player.ConsumeQueueManager;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.data.store.StorageManager;
import com.telnelia.cuxiaopeiyin.member.pay.PayManager;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.ui.main.SplashActivity;
import com.telnelia.cuxiaopeiyin.ui.personal.PersonalStore;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.Toaster;
import com.hwangjr.rxbus.RxBus;
import com.liulishuo.filedownloader.FileDownloader;
import com.mingyang.jni.curl.JniCurl;
import com.mingyang.jni.curl.utils.CryptographicUtils;
import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.listener.OnGetOaidListener;
import com.umeng.socialize.PlatformConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tech.oom.idealrecorder.IdealRecorder;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set only in the fetchOaid callback, so it stays null until a non-empty OAID arrives.
     */
    private static String deviceId;
    /**
     * Assigned in the constructor, so the instance the system creates becomes the one the static
     * getters return.
     */
    private static MyApplication instance;
    public static boolean isPrivacyAgreed = false;
    /**
     * Cancelled and set to null when an activity starts, because a cancelled Timer cannot schedule
     * again; onActivityStopped builds a new one.
     */
    private Timer timer = new Timer();

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; zero means no activity is
     * currently started.
     */
    private int activityCount = 0;
    /**
     * Static, so the one-time block in initAfterPermissionGranted runs once per process and runs
     * again after restartApp kills it.
     */
    public static boolean firstRun = true;

    public MyApplication() {
        instance = MyApplication.this;
    }

    /**
     * getApp, getContext and getAppContext all return this same object.
     */
    public static MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    public static String getAppDeviceId() {
        return deviceId;
    }

    public static MyApplication getApp() {
        return getInstance();
    }

    public static Context getContext() {
        return getInstance();
    }

    public static Context getAppContext() {
        return getInstance();
    }

    /**
     * The activity resumed last, or null.
     */
    public Activity getCurrentActivity() {
        return ActivityTracker.get().getCurrentActivity();
    }

    /**
     * Null until the OAID callback in fetchOaid has fired.
     */
    public static String getOaid() {
        return oaid;
    }

    /**
     * Asks the server (request code "1114") for its time and hands it to the native layer; a reply
     * of {"timestamp":"123"} gives 123L, a missing or non-numeric field throws and is only
     * printed, and failures leave the native time as it was.
     */
    private void syncServerTime() {
        AuthHelper.request(this, "1114", "", new ResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    long serverTimestamp = Long.parseLong(new JSONObject(result).getString("timestamp"));
                    JniCurl.setTime(serverTimestamp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String response) {

            }

            @Override
            public void onFailed(String response, String errorMsg) {
                // The two-argument failure falls back to the interface's default handling.
                ResultCallback.super.onFailed(response, errorMsg);
            }
        });
    }


    /**
     * SettingsStore.init runs before the base context is attached, and its exceptions are
     * swallowed so start-up goes on; MultiDex is installed after super because it needs the
     * attached context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        try {
            SettingsStore.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.attachBaseContext(base);
        MultiDex.install(this);
        if (Build.VERSION.SDK_INT >= 29) {
            JLibrary.InitEntry(this);
        }
    }

    /**
     * Each started activity appears once here until it is destroyed; restartApp finishes
     * everything in it. It is created in onCreate, before initComponents registers the callbacks
     * that fill it.
     */
    private List<Activity> activityStack;
    /**
     * Volatile because the Timer thread sets it while the main thread reads and clears it.
     */
    private volatile boolean pendingRefresh = false;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // ActivityTracker records the activity that getCurrentActivity returns.
        ActivityTracker.get().onResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // An activity that is stopped and started again is not added twice.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
        // Coming back to the foreground cancels any idle task that has not fired yet.
        this.activityCount++;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        String className = activity.getClass().getSimpleName();
        if (className.equals(SplashActivity.class.getSimpleName())) {

        }
        // A refresh requested by the idle timer or through setPendingRefresh runs once, on the next
        // activity start, and the flag is then cleared.
        if (pendingRefresh) {
            RemoteConfig.getInstance(getApplicationContext()).refresh();
            pendingRefresh = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When the last started activity stops (1 to 0), the idle task is scheduled after the
        // delay from RemoteConfig.
        this.activityCount--;
        if (this.activityCount == 0) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new IdleTimerTask(), RemoteConfig.getInstance(this).getIdleDelay());
        }
    }

    // Fires once every activity has stayed stopped for the configured delay.
    class IdleTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread, so it only sets the flag and leaves the refresh to the next
         * activity start on the main thread.
         */
        @Override
        public void run() {
            pendingRefresh = true;
        }
    }


    @Override
    public void onCreate() {
        // Lifecycle callbacks are not registered here; activity counting begins only once
        // initComponents runs.
        super.onCreate();
        Logger.init(false, "KLog");

        activityStack = new ArrayList<>();


        Toaster.init(this);
        Toaster.setDebugMode(false);

        // If the stored "version" is below the installed version code (for example 3 against 4, or
        // the default 0 on a fresh install), consent is reset to false so it is asked for again;
        // the stored value must be an Integer for the cast.
        if ((Integer) SharedPrefs.get(this, "version", 0) < CommonUtils.getVersionCode(this)) {
            SharedPrefs.put(this, "agree_permission", false);
        }
    }

    /**
     * Lets callers force or cancel the config refresh on the next activity start.
     */
    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * Order matters: settings and config come first, storage is set up only when
     * MANAGE_EXTERNAL_STORAGE is granted (the root stays "" otherwise), then the native app info
     * is set before the server time is synced.
     */
    public void initComponents() {

        SettingsStore.setup(this);

        ConfigKt.INSTANCE.init(this);
        CryptographicUtils jniCurl = new CryptographicUtils();

        String root = "";
        if (XXPermissions.isGranted(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            StorageManager.init(this);
            root = StorageManager.storageDir;
        }
        jniCurl.initAppinfo("1", "baidu", "1", root, this);
        syncServerTime();
        // The policy is applied before detection is added, so file URI exposure is not reported.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Only activities started after this line are counted and tracked.
        registerActivityLifecycleCallbacks(this);
        FileDownloader.setup(this);
        IdealRecorder.getInstance().init(this);
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", CommonUtils.getChannel());

        // The "uminit" flag is stored, so once it has been written the deferred init runs on every
        // later call, whether or not READ_PHONE_STATE is still held.
        if (CommonUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            SharedPrefs.put(this, "uminit", "1");
        }
        if (((String) SharedPrefs.get(this, "uminit", "")).equals("1")) {
            this.initAfterPermissionGranted();
        }
    }

    /**
     * Guards initServices so initComponents runs at most once per process.
     */
    private boolean componentsReady = false;

    /**
     * Deferred init right after privacy consent; consent can be reported more than once, so the
     * components are set up only on the first call.
     */
    public void initServices() {
        if (!componentsReady) {
            componentsReady = true;
            initComponents();
        }
    }

    /**
     * Reads the OAID once consent is given; it becomes the device id.
     */
    public void init() {
        fetchOaid();
    }

    /**
     * Stops whatever PlayerService is playing: its engine is released.
     */
    public void stopAllPlayback() {
        // Posts "pause_music_pcm" under the "music" tag; subscribers to that tag do the stopping.
        RxBus.get().post("music", new MediaItem("pause_music_pcm"));
    }

    /**
     * Wipes the signed-in profile, both preference files and the app's storage folder, then
     * restarts the app from the splash screen.
     */
    public void clearAllData() {
        UserInfo.getInstance().reset();
        // commit() writes synchronously, so the cleared preferences reach disk before restartApp
        // kills the process.
        getSharedPreferences("iflytts", MODE_PRIVATE).edit().clear().commit();
        getSharedPreferences("share_data", MODE_PRIVATE).edit().clear().commit();
        FileUtils.deleteDir(AppPaths.getRootDir());
        restartApp();
    }

    /**
     * True while at least one activity is started.
     */
    public boolean hasVisibleActivity() {
        return activityCount > 0;
    }

    private static String oaid;

    /**
     * The callback stores the OAID, appends a record of it to the personal records (even when it
     * is empty), and sets the device id. An OAID longer than 50 characters, such as 64, goes
     * through StringUtils.truncate, and one of 36 is used as it is. An empty one only logs the
     * channel and leaves the device id unchanged.
     */
    public void fetchOaid() {
        CryptographicUtils jniCurl = new CryptographicUtils();
        UMConfigure.getOaid(MyApplication.instance, new OnGetOaidListener() {
            @Override
            public void onGetOaid(String oaid) {
                MyApplication.oaid = oaid;
                List<PersonalInfo> exist = PersonalStore.getInstance().load(PersonalStore.records);
                PersonalInfo record = new PersonalInfo();
                // Seconds since the epoch are passed to formatTime as a string; the timestamp
                // field below keeps milliseconds.
                record.time = CommonUtils.formatTime(System.currentTimeMillis() / 1000 + "", "yyyy\u5e74MM\u6708dd\u65e5  HH:mm:ss");
                record.content = oaid;
                record.timestamp = System.currentTimeMillis() + "";
                exist.add(record);
                PersonalStore.getInstance().save(PersonalStore.records, exist);
                if (!StringUtils.isEmpty(MyApplication.oaid)) {
                    if (MyApplication.oaid.length() > 50) {
                        MyApplication.deviceId = StringUtils.truncate(MyApplication.oaid);
                    } else {
                        MyApplication.deviceId = MyApplication.oaid;
                    }
                    jniCurl.setDeviceId(MyApplication.deviceId);
                } else {
                    Logger.e("oaid", "is null;" + ConfigStore.getInstance().channel);
                }
            }
        });
    }

    /**
     * The UMeng and share-platform setup is guarded by getInitStatus, so it runs once. The rest
     * needs MANAGE_EXTERNAL_STORAGE and firstRun; if storage permission is missing, firstRun stays
     * true and a later call can still run the block.
     */
    public void initAfterPermissionGranted() {
        if (!UMConfigure.getInitStatus()) {
            UMConfigure.submitPolicyGrantResult(this.getInstance(), true);
            UMConfigure.init(this.getInstance(), "YOUR_UMENG_APP_KEY", CommonUtils.getChannel(), UMConfigure.DEVICE_TYPE_PHONE, "");
            PlatformConfig.setWeixin("YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
            PlatformConfig.setWXFileProvider("com.telnelia.cuxiaopeiyin.fileprovider");
            PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
            PlatformConfig.setQQFileProvider("com.telnelia.cuxiaopeiyin.fileprovider");
            Tencent.setIsPermissionGranted(true);
        }
        if (XXPermissions.isGranted(this.getInstance(), Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            CommonUtils.initRuntime();
            if (firstRun) {
                ConfigStore.getInstance().init();
                // The root is the StorageManager directory when it is ready, else the default
                // directory, and "1" if that is empty.
                String root = "";
                if (StorageManager.getInstance().isReady()) {
                    root = StorageManager.getInstance().dirPath;
                } else {
                    root = CommonUtils.getDefaultDir(this);
                }
                CryptographicUtils jniCurl = new CryptographicUtils();
                jniCurl.initAppinfo(StringUtils.isEmpty(root) ? "1" : root, ConfigStore.getInstance().appId, ConfigStore.getInstance().channel, StorageManager.getInstance().storageDir, this.getInstance());
                StorageManager.init(this.getInstance());
                ConsumeQueueManager.getInstance(this.getInstance()).restoreFromCache();
                ChargeCacheManager.getInstance(this.getInstance()).onRefresh("");
                SamplesManager.instance().onRefresh("record");
                SamplesManager.instance().onRefresh("text");
                RxBus.get().post("refresh", new BusEvent("refresh_example"));
                AnchorManager.instance().loadAnchors();
                PayManager.getInstance(this.getInstance()).payWithReporter("", null);
                // Copies the bundled raw sounds into the samples and base folders.
                FileUtils.copyRawFile(this.getInstance(), R.raw.diamond, "diamond.mp3", AppPaths.getSamplesDir());
                FileUtils.copyRawFile(this.getInstance(), R.raw.samplebgm, "samplebgm.mp3", AppPaths.getBasePath());
                // "reset_delay" defaults to true, so the first pass deletes any ".delay/" folder
                // under the root, stores false and recreates it empty; later runs skip this until
                // that preference is cleared.
                Boolean reset = (Boolean) SharedPrefs.get(this.getInstance(), "reset_delay", true);
                if (reset) {
                    String path = AppPaths.getRootDir() + ".delay/";
                    File file = new File(path);
                    if (file.exists()) {
                        FileUtils.deleteFile(path);
                    }
                    SharedPrefs.put(this.getInstance(), "reset_delay", false);
                    file.mkdirs();
                }
                // The refresh events are posted only after the caches and managers above are
                // loaded, so subscribers reload from fresh data.
                RxBus.get().post("refresh", new BusEvent("export"));
                RxBus.get().post("refresh", new BusEvent("anchor"));
                firstRun = false;
            }
        }
    }


    /**
     * Finishes every tracked activity and starts SplashActivity as a new task, which is required
     * when starting from an Application context. It then kills the process, so static state such
     * as firstRun, componentsReady and oaid starts fresh.
     */
    public void restartApp() {
        if (activityStack != null && activityStack.size() > 0) {
            for (Activity activity : activityStack) {
                activity.finishAffinity();
                activity.finish();
            }
        }

        activityStack.clear();

        Intent mStartActivity = new Intent(this, SplashActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

}
