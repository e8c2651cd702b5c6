package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.Callbacks.AgreementListener;
import com.telnelia.cuxiaopeiyin.anchor.config.EventReporter;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.anchor.history.AppSettings;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.export.player.ChargeCacheManager;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.MediaPlayerUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.Callback.Callback.MusicPlayer;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.Callback.MusicController.MusicTask;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.VipDialog;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.widget.DelayTimeView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import support.base.base.text.TextChecker;

@Deprecated
public class MultiFragment extends Fragment implements MultiVoiceAdapter.OnVoiceItemListener,
        SpeechController.MusicInfo, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {

    ControlQueue controlQueue;

    private MusicTask currentTask;


    private MusicPlayer delayHelper;

    LoadingDialog loadingDialog;
    /**
     * Cleared by 102 and read by 109 to suppress the completion dialog.
     */
    private boolean isPaused = false;


    List<VoicePerson> voicePersons = new ArrayList<>();

    /**
     * Gates resource cleanup in 103. It is cleared by 103, 107 and 109.
     */
    private boolean isSpeaking = false;

    /**
     * When true, 102 requires the queue length to equal voicePersons.size() - 1 before starting
     * music, and 109 may show the completion dialog.
     */
    private boolean counting = false;


    private DensityProvider currentTextInfo = null;
    int leadingIndex = -1;
    int pageIndex = -1;
    @BindView
    TextView mPlayBtn;

    /**
     * Segment index passed to getSegmentPath; 108 resets it to 0.
     */
    private int currentIndex2 = 0;

    /**
     * A Handler built without a Looper binds to the constructing thread's looper. Queued delayed
     * messages keep this fragment referenced until they are delivered.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 102:
                    isPaused = false;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (!counting) {
                        // Message 108 is always scheduled one second later, whichever branch is
                        // taken, before the early break below.
                        mHandler.sendEmptyMessageDelayed(108, 1000);
                    } else if (leadingIndex == pageIndex) {
                        mHandler.sendEmptyMessageDelayed(108, 1000);
                    } else {
                        mHandler.sendEmptyMessageDelayed(108, 1000);
                    }
                    // && binds tighter than ||, so this reads (counting && queue length != voice
                    // count - 1) || no task || no path. In any of these cases no background music
                    // starts, but message 108 is already queued above.
                    if (counting && controlQueue.QueueLength() != voicePersons.size() - 1
                            || currentTask == null || currentTask.path == null) {
                        break;
                    }
                    if (delayHelper == null) {
                        delayHelper = new MusicPlayer();
                    }
                    // Paths containing either marker are rewritten in place to diamond.mp3 under
                    // the music dir, so later reads of currentTask.path see the mp3 path.
                    if (currentTask.path.contains("免费音乐") || currentTask.path.contains("diamond.wav")) {
                        currentTask.path = AppPaths.getMusicDir() + "diamond.mp3";
                    }
                    // A missing file only skips background music; segment playback from 108 still
                    // runs.
                    if (FileUtils.exists(currentTask.path)) {
                        delayHelper.start(currentTask.path);
                    }
                    break;
                case 103:
                    // Players and PCM files are released only while speaking; stopSpeaking(false)
                    // runs either way.
                    if (isSpeaking) {
                        MediaPlayerUtils.stop();
                        if (delayHelper != null) {
                            delayHelper.stop();
                        }
                        SynthesizerManage.instance(挪匋儡濧鑰坜獙穃琧暩()).clearPcmFile();
                    }
                    stopSpeaking(false);
                    isSpeaking = false;
                    break;
                case 104:
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(挪匋儡濧鑰坜獙穃琧暩());
                    }
                    loadingDialog.show();
                    break;
                case 105:
                    // msg.obj must be an Integer within voicePersons; anything else throws on the
                    // cast or on get().
                    int index = (int) msg.obj;
                    if (TextChecker.isEmpty(voicePersons.get(index).input)) {
                        Toast.makeText(挪匋儡濧鑰坜獙穃琧暩(), "请输入内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Without special access, a dialog is shown and selection happens only from
                    // onAgreed. Otherwise the full input is used and isSvip is logged as "1".
                    if (voicePersons.get(index).issvip) {
                        if (!ChargeCacheManager.getInstance(挪匋儡濧鑰坜獙穃琧暩()).isSpecialEnabled()) {
                            VipDialog vipDialog = new VipDialog(挪匋儡濧鑰坜獙穃琧暩());
                            vipDialog.setContent(voicePersons.get(index).input);
                            vipDialog.setListener(new AgreementListener() {
                                @Override
                                public void onAgreed() {
                                    int limit = RemoteConfig.getInstance(挪匋儡濧鑰坜獙穃琧暩()).getMaxTextLength();
                                    int lenght = voicePersons.get(index).input.length();
                                    String natural = voicePersons.get(index).input;
                                    // Input is cut to the remote maximum length, e.g. with a limit
                                    // of 300, a 450-character input keeps its first 300 characters
                                    // and textLength becomes 300.
                                    if (lenght > limit) {
                                        currentTextInfo.text = natural.substring(0, limit);
                                    } else {
                                        currentTextInfo.text = natural;
                                    }
                                    currentTextInfo.textLength = currentTextInfo.text.length();

                                    Map<String, String> map = new HashMap<>();
                                    map.put("appid", "peiyinapp");
                                    map.put("isSvip", "0");
                                    // init runs each time before the static userId is read for the
                                    // event map.
                                    AppSettings.init(挪匋儡濧鑰坜獙穃琧暩());
                                    map.put("userId", AppSettings.userId);
                                    map.put("voiceName", voicePersons.get(index).name);
                                    map.put("type", "muilt");
                                    map.put("textSize", "" + currentTextInfo.textLength);
                                    EventReporter.logEvent(挪匋儡濧鑰坜獙穃琧暩(), "PLAY_SVIP", map);
                                    selectSegment(index, currentTextInfo.text);
                                }
                            });
                            vipDialog.show();
                            // Break so selectSegment below runs only after the dialog is agreed
                            // to.
                            break;
                        }
                        currentTextInfo.text = voicePersons.get(index).input;
                        currentTextInfo.textLength = voicePersons.get(index).input.length();

                        Map<String, String> map = new HashMap<>();
                        map.put("appid", "peiyinapp");
                        map.put("isSvip", "1");
                        AppSettings.init(挪匋儡濧鑰坜獙穃琧暩());
                        map.put("userId", AppSettings.userId);
                        map.put("voiceName", voicePersons.get(index).name);
                        map.put("type", "muilt");
                        map.put("textSize", "" + currentTextInfo.textLength);
                        EventReporter.logEvent(挪匋儡濧鑰坜獙穃琧暩(), "PLAY_SVIP", map);
                    } else {
                        currentTextInfo.text = voicePersons.get(index).input;
                        currentTextInfo.textLength = voicePersons.get(index).input.length();
                    }
                    selectSegment(index, currentTextInfo.text);
                    break;
                case 106:
                    // Like 105 but with no empty-input check and no dialog. Without special access
                    // the text is truncated directly and isSvip is logged as "0".
                    int position = (int) msg.obj;
                    currentTextInfo.text = voicePersons.get(position).input;
                    currentTextInfo.textLength = voicePersons.get(position).input.length();
                    if (voicePersons.get(position).issvip) {
                        Map<String, String> map = new HashMap<>();
                        if (ChargeCacheManager.getInstance(挪匋儡濧鑰坜獙穃琧暩()).isSpecialEnabled()) {
                            currentTextInfo.text = voicePersons.get(position).input;
                            currentTextInfo.textLength = voicePersons.get(position).input.length();
                            map.put("isSvip", "1");
                        } else {
                            map.put("isSvip", "0");
                            int limit = RemoteConfig.getInstance(挪匋儡濧鑰坜獙穃琧暩()).getMaxTextLength();
                            int length = voicePersons.get(position).input.length();
                            String input = voicePersons.get(position).input;
                            if (length > limit) {
                                currentTextInfo.text = input.substring(0, limit);
                            } else {
                                currentTextInfo.text = input;
                            }
                            currentTextInfo.textLength = currentTextInfo.text.length();
                        }
                        map.put("appid", "peiyinapp");
                        AppSettings.init(挪匋儡濧鑰坜獙穃琧暩());
                        map.put("userId", AppSettings.userId);
                        map.put("voiceName", voicePersons.get(position).name);
                        map.put("type", "muilt");
                        map.put("textSize", "" + currentTextInfo.textLength);
                        EventReporter.logEvent(挪匋儡濧鑰坜獙穃琧暩(), "PLAY_SVIP", map);
                    } else {
                        currentTextInfo.text = voicePersons.get(position).input;
                        currentTextInfo.textLength = voicePersons.get(position).input.length();
                    }
                    selectSegment(position, currentTextInfo.text);
                    break;
                case 107:
                    isSpeaking = false;
                    // Unlike 103, this passes true, resets the play button and leaves PCM files in
                    // place.
                    stopSpeaking(true);
                    if (delayHelper != null) {
                        delayHelper.stop();
                    }
                    updatePlayButton(false);
                    break;
                case 108:
                    // Playback always restarts from the first segment path, never from where a
                    // previous run stopped.
                    currentIndex2 = 0;
                    playSegment(getSegmentPath(currentIndex2));
                    break;
                case 109:
                    // The helper is dropped only if it is running, so the next 102 creates a fresh
                    // one.
                    if (delayHelper != null && delayHelper.isRunning()) {
                        delayHelper.stop();
                        delayHelper = null;
                    }
                    // msg.obj must be a non-null Boolean; null fails on unboxing.
                    boolean playFinish = (Boolean) msg.obj;
                    isSpeaking = false;
                    // The completion dialog appears only when counting, not paused, and playback
                    // reached its end.
                    if (counting && !isPaused && playFinish) {
                        ConfirmDialog.show(挪匋儡濧鑰坜獙穃琧暩(), "试听完成，请点击'立即合成'。");
                    }
                    if (mPlayBtn != null) {
                        mPlayBtn.setText(R.string.click_play);
                        mPlayBtn.invalidate();
                    }
                    break;
                default:
                    break;
            }
        }
    };


}
