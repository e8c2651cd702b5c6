/*
 * Supplies a common base screen that inflates a subclass layout, binds views with ButterKnife,
 * locks portrait orientation by default and then calls initViews. A subclass that opts into audio
 * monitoring also has the activity registered as a display listener and an AudioManager fetched.
 * Display add and remove events flip noExternalDisplay, which playAlertIfRecording reads together
 * with active recording sessions to decide whether to play a bundled alert clip. A single loading
 * dialog is created lazily and shown or dismissed on the UI thread, and ImmersionBar helpers style
 * the status and navigation bars.
 */
package com.telnelia.cuxiaopeiyin.ui.main;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.bl.common.ToastHost;
import com.gyf.immersionbar.ImmersionBar;

import java.io.IOException;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements DisplayManager.DisplayListener, ToastHost {

    private Unbinder unbinder = null;
    private DisplayManager displayManager;
    private AudioManager audioManager;
    /**
     * Starts true, becomes false on any display added and true again on any display removed. It
     * only changes while the listener is registered, which requires shouldMonitorAudio.
     */
    protected boolean noExternalDisplay = true;

    protected abstract int getLayoutId(); //获取Activity的布局id

    protected abstract void initViews();//初始化控件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // 调用父类的 onCreate()，保持 Activity 的基本生命周期
        // A subclass returning 0 skips setContentView, but ButterKnife still binds against
        // whatever content is present.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId()); // 设置内容布局
        }
        unbinder = ButterKnife.bind(this); // 绑定 ButterKnife

        if (isPortraitOnly())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置屏幕旋转锁定为竖屏

        // Runs before the monitoring setup, so inside initViews displayManager and audioManager
        // are still null.
        initComponents(); // 初始化组件
        // The same hook gates playAlertIfRecording, so the managers are null exactly when
        // monitoring is off, as long as the hook's answer stays the same.
        if(shouldMonitorAudio()) {
            displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE); // 获取 DisplayManager
            // A null handler delivers the display callbacks on the calling thread's looper, here
            // the main thread.
            displayManager.registerDisplayListener(this, null);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only non-null when monitoring was on, so unregistering happens only after a matching
        // registration.
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(this);
        }
        unbinder.unbind();
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // 当新的显示设备被添加时调用
        noExternalDisplay = false;
    }

    /**
     * Overridable hook; returning false leaves orientation to the manifest and system.
     */
    protected boolean isPortraitOnly() {
        return true;
    }
    protected boolean shouldMonitorAudio() {
        return false;
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        noExternalDisplay = true;
        // 当显示设备被移除时调用
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // 当显示设备的属性改变时调用
    }

    private void initComponents() {
        initViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Returns true whenever it calls playAlertSound, even if that call is throttled. On API 24 and
     * up, an added display triggers the alert first; otherwise any active recording configuration
     * does. Below API 24 it always returns false.
     */
    public boolean playAlertIfRecording() {
        if(!shouldMonitorAudio())
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
            if(!shouldMonitorAudio())
                return false;
            if(!noExternalDisplay) {
                playAlertSound();
                return true;
            }
            else if(audioManager != null) {
                // getActiveRecordingConfigurations exists only from API 24, hence the version
                // check above.
                List<AudioRecordingConfiguration> recordings = audioManager.getActiveRecordingConfigurations();
                if(recordings != null) {
                    if (!recordings.isEmpty()) {
                        playAlertSound();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * One dialog instance is shared by every show and dismiss call on this activity.
     */
    LoadingDialog2 loadingDialog;

    /**
     * Posting to the UI thread lets background threads call this.
     */
    public void dismissDialog() {
        if (null != loadingDialog) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
        }
    }
    /**
     * Passes no status bar view, so only the default dark-mode flag (false) is applied.
     */
    protected void applyDefaultImmersion() {
        applyImmersionView(null);
    }

    /**
     * One flag drives both dark navigation icons and dark status bar font.
     */
    protected void applyImmersionView(View statusBarView, boolean statusBarDakMode) {
        ImmersionBar immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarView(statusBarView);
        immersionBar.navigationBarDarkIcon(statusBarDakMode);
        immersionBar.statusBarDarkFont(statusBarDakMode);
        immersionBar.init();
    }
    protected void applyImmersionView(View statusBarView) {
        applyImmersionView(statusBarView, false);
    }

    /**
     * Unlike applyImmersionView, the view is given to ImmersionBar as a title bar rather than a
     * status bar view.
     */
    protected void applyStatusBarImmersionView(View statusBarView, boolean statusBarDakMode) {
        ImmersionBar immersionBar = ImmersionBar.with(this);
        immersionBar.titleBar(statusBarView);
        immersionBar.navigationBarDarkIcon(statusBarDakMode);
        immersionBar.statusBarDarkFont(statusBarDakMode);
        immersionBar.init();
    }

    /**
     * The first call builds the dialog with its message. Later calls reuse it and only replace the
     * message through setMessage.
     */
    public void showLoadingDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog2(BaseActivity.this, message);
                    loadingDialog.setCanceledOnTouchOutside(false);
                }
                loadingDialog.setMessage(message);
                loadingDialog.show();
            }
        });
    }

    public void playAlertSound() {
        // Returns without playing when CommonUtils.isFastClick(5000) reports true.
        if(CommonUtils.isFastClick(5000))
            return;

        // A new player is made on each call and released by the completion listener, the error
        // listener or the catch block.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); //设置音频流所属声道为music

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 在播放完成时停止播放并释放资源
                mp.stop();
                mp.release();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 停止播放并释放资源
                mp.stop();
                mp.release();

                return true; // 返回 true 以表示已处理错误
            }
        });

        try {
            // 使用AssetFileDescriptor来获取文件描述符
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.fixed_audio)) {
                mediaPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
            }

            mediaPlayer.setVolume(0.1f, 200f);

            // prepare blocks the calling thread until the clip is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // 只在初始化期间捕获IOException，并确保资源被释放
            mediaPlayer.release();
        }
    }

    /**
     * Both toast overrides forward unchanged to the ToastHost default implementations.
     */
    @Override
    public void toast(CharSequence message) {
        ToastHost.super.toast(message);
    }

    @Override
    public void toast(Object message, long delay) {
        ToastHost.super.toast(message, delay);
    }
}
