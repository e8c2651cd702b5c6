/*
 * Runs a text-to-speech screen: it binds a text box, an anchor grid, a play button and a delay
 * view, and drives the shared SynthesizerManage singleton together with a local AudioPlayer. A
 * play click first stops the background PlayerService and any other playback. It then either
 * cancels the current playback or starts synthesis of the entered text. Members whose quota is
 * unavailable go through a confirmation dialog that shortens the text first. stopSynthesis reads
 * the singleton's buffer progress and its isWorking, isOver and isComplete flags to choose between
 * saving the PCM output, dropping a partial segment and moving on, or starting the next segment.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.member.MemberManager;
import com.telnelia.cuxiaopeiyin.api.model.Record;
import com.telnelia.cuxiaopeiyin.api.user.SongInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.PathConfig;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayEvent;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.dialog.BaseDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog2;
import com.telnelia.cuxiaopeiyin.dialog.TipDialog;
import com.telnelia.cuxiaopeiyin.media.listener.ConfigListener;
import com.telnelia.cuxiaopeiyin.media.player.AudioPlayer;
import com.telnelia.cuxiaopeiyin.media.player.Playback;
import com.telnelia.cuxiaopeiyin.ui.adapter.UseAnchorAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.widget.DelayTimeView;
import com.hwangjr.rxbus.RxBus;
import java.io.IOException;

import toolkit.common.utils.SPUtils;
import toolkit.common.utils.file.FileHelper;
import toolkit.common.utils.text.TextHelper;
import toolkit.log.util.LogUtils;

/**
 * The listener interfaces let the synthesizer, the player, the delay view and the config source
 * call back into this fragment; the fields below are the state those callbacks and the click
 * handlers share.
 */
public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener, Playback.ProgressListener,
                                                          DelayTimeView.DelayListener, ConfigListener {
    UseAnchorAdapter   anchorAdapter;
    @BindView(R.id.et)
    EditText           mEditText;
    @BindView(R.id.gv_anchor)
    GridView           mAnchorGv;
    @BindView(R.id.play)
    TextView           mPlayTv;
    @BindView(R.id.root)
    LinearLayout       mRoot;
    @BindView(R.id.size)
    TextView           mSizeTv;
    @BindView(R.id.progres_time)
    DelayTimeView      delayView;
    /**
     * Index passed to getAudioFilePath to find the segment file that stopSynthesis deletes when
     * synthesis is cut off before completion.
     */
    private int                                     bufferCount            = 0;
    /**
     * Created and registered with MemberManager in initViews; its text and length are overwritten
     * before every startSynthesis, so it must exist before the first play click.
     */
    private Record                                  currentTask            = null;
    private Playback.ProgressListener               currentMusic;
    /**
     * When true, the next play click cancels playback instead of starting synthesis.
     */
    private boolean                                 isAudioPlaying         = false;
    private boolean                                 isCancelled            = false;
    /**
     * Shown as the denominator of the character counter, so the counter starts as "0/5000".
     */
    private int                                     maxTextLength          = 5000;
    private boolean                                 isPlaying;

    // Stops playback and, depending on the buffered progress, saves the result or continues synthesis
    private void stopSynthesis() {
        isCancelled = true;
        if (isAudioPlaying) {
            isAudioPlaying = false;
            CommonUtils.onSynthesizeStart();
            resetPlayButton();
        }
        // When segment 0 is not playing, progress and isWorking are reset, so the chain below
        // lands in the not-working branch; a playing file with zero duration resets the
        // synthesizer instead.
        if (!FileUtils.isPlaying(getAudioFilePath(0))) {
            SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getActivity()).isWorking = false;
        } else if (FileUtils.getDuration(getActivity(), getAudioFilePath(0)) == 0L) {
            LogUtils.d("clearCache()");
            resetSynthesizer();
        }
        SynthesizerManage.instance(getActivity()).isContinue = false;
        SynthesizerManage.instance(getActivity()).isMulti = false;
        // Full progress means the buffer is complete: speaking is paused, the PCM output is saved
        // and synthesis ends.
        if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress >= 100) {
            SynthesizerManage.instance(getActivity()).isMulti = false;
            SynthesizerManage.instance(getActivity()).pauseSpeaking();
            SynthesizerManage.instance(getActivity()).savePcmFileAndDeleteSrcFile();
            SynthesizerManage.instance(getActivity()).cancel();
            onSynthesisFinished();
        } else if (SynthesizerManage.instance(getActivity()).mTotalBufferProgress >= 1
                && SynthesizerManage.instance(getActivity()).mTotalBufferProgress < 95
                && SynthesizerManage.instance(getActivity()).isWorking) {
            refreshPlayView();
            // The outer test already required isWorking, so this inner block runs only when isOver
            // is also set; an incomplete segment file is discarded before the next segment starts.
            if (!SynthesizerManage.instance(getHostContext()).isWorking
                    || SynthesizerManage.instance(getHostContext()).isOver) {
                if (!SynthesizerManage.instance(getHostContext()).isComplete) {
                    FileUtils.deleteFile(getAudioFilePath(bufferCount));
                }
                SynthesizerManage.instance(getActivity()).pauseSpeaking();
                SynthesizerManage.instance(getActivity()).cancel();
                synthesizeNext(false);
            }
        } else if (!SynthesizerManage.instance(getActivity()).isWorking) {
            // When nothing is running and no synthesized file exists, the text is synthesized only
            // if checkSensitiveWords returns 0; any other result shows a tip whose buttons do
            // nothing.
            if (!FileHelper.isFileExist(SynthesizerManage.instance(getActivity()).getSynthesizerFilePath())) {
                try {
                    if (checkSensitiveWords(mEditText.getText().toString()) == 0) {
                        synthesizeNext(false);
                        refreshPlayView();
                    } else {
                        // The dialog is posted to the UI thread so it is shown on the main thread
                        // whichever thread called stopSynthesis.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipDialog.showDialog(getActivity(), new BaseDialog.OnButtonClickListener() {
                                    @Override
                                    public void onCancel() {}

                                    @Override
                                    public void onConfirm() {}
                                }, getResString(R.string.sensitivity_remind));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Exceptions from the check are only logged, so a failed check leaves
                    // synthesis stopped.
                    try {
                        LogUtils.e("Next step: " + e.getMessage());
                    } catch (Exception e1) {
                        LogUtils.e("String check exception: " + e1.getMessage());
                    }
                }
            } else {
                // An existing synthesizer file is treated as finished output and saved.
                SynthesizerManage.instance(getActivity()).savePcmFileAndDeleteSrcFile();
                onSynthesisFinished();
            }
        } else {
            // Reached while still working with progress of 0 or from 95 to 99; for example,
            // progress 97 skips the first two branches and resumes with the next segment.
            synthesizeNext(false);
            refreshPlayView();
        }
    }

    private void truncateText(String text) {
        int maxLength = SongInfo.getInstance(getHostContext()).getMaxLength();
        // Math.min keeps substring in range: 6000 characters with a limit of 3000 keep the first
        // 3000, while 200 characters stay whole.
        currentTask.text = text.substring(0, Math.min(text.length(), maxLength));
        currentTask.length = currentTask.text.length();
        startSynthesis();
    }

    private void initViews() {
        initTitleBar();
        ((Boolean) SPUtils.get(getActivity(), "isShowYZS", Boolean.FALSE)).booleanValue();
        anchorAdapter = new UseAnchorAdapter(getActivity());
        mAnchorGv.setAdapter(anchorAdapter);
        // Leftover PCM from an earlier session is cleared before the player and the task are
        // created.
        SynthesizerManage.instance(getActivity()).clearPcmFile();
        player = new AudioPlayer();
        player.setSpeed(0.25f);
        currentTask = new Record();
        MemberManager.getInstance(getActivity()).setRecord(currentTask);
        mSizeTv.setText("0/" + maxTextLength);
        delayView.setProgressListener(this);
        listenKeyboardLayout();
        addTextWatcher();
        restoreLastSettings();
        restoreCachedText();
        initAnchorList();
    }

    private void resetPlayButton() {
        // Both null checks let this run before initViews has created the player or before the
        // views are bound.
        if (player != null) {
            player.stop();
        }
        if (mPlayTv != null) {
            mPlayTv.setText(R.string.click_play);
            mPlayTv.invalidate();
        }
    }
    private void initTitleBar() {
        ((TextView) mRoot.findViewById(R.id.title)).setText(R.string.app_name);
        mRoot.findViewById(R.id.back).setVisibility(View.GONE);
        setHeadView(mRoot.findViewById(R.id.head));
        View help = mRoot.findViewById(R.id.help);
        help.setVisibility(View.VISIBLE);
        help.setOnClickListener(v -> {
            openAddGroup(v);
        });
    }

    private void onPlayButtonClick() {
        // These lines reset the stored flags, broadcast stop_play and stop PlayerService, so no
        // other audio source plays while this screen synthesizes.
        SPUtils.put(getActivity(), "refuse_sdcard", Boolean.FALSE);
        SPUtils.remove(MyApplication.getContext(), "loop_index");
        RxBus.get().post("refresh", new PlayEvent("stop_play"));
        Intent intent = new Intent(getActivity(), PlayerService.class);
        getActivity().stopService(intent);
        // Text that is blank after trimming shows a toast and returns, though the service has
        // already been stopped.
        if (!TextHelper.isNotEmpty(mEditText.getText().toString().trim())) {
            Toast.makeText(getActivity(), "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }
        if (isAudioPlaying) {
            // Pending handler messages 102, 105 and 104 are removed so none of them arrives after
            // the cancel.
            uiHandler.removeMessages(102);
            uiHandler.removeMessages(105);
            uiHandler.removeMessages(104);
            isAudioPlaying = false;
            SynthesizerManage.instance(getActivity()).cancel();
            int i = 0;
            try {
                // The index of the newest cache file is the count minus one, for example 3 files
                // give 2; an IOException leaves it at 0, and an empty directory gives -1.
                i = FileUtils.listFiles(PathConfig.getTtsCacheDir()).size() - 1;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // A file that reports playing but has zero duration is treated as broken, so the
            // synthesizer is reset.
            if (FileUtils.isPlaying(getAudioFilePath(i))
                    && FileUtils.getDuration(getActivity(), getAudioFilePath(i)) == 0L) {
                LogUtils.d("clearCache()");
                resetSynthesizer();
            }
            CommonUtils.onSynthesizeStart();
            if (currentMusic != null) {
                if (player != null) {
                    player.stop();
                }
            }
            resetPlayButton();
        } else {
            String text = mEditText.getText().toString().trim();
            // The trimmed text is captured by the lambda, so confirming the dialog truncates the
            // same text to the member's maximum length before synthesis.
            if (AppConfig.getInstance().isMember() && !MemberManager.getInstance(getHostContext()).isAvailable()) {
                ConfirmDialog2 dialog = new ConfirmDialog2(getHostContext());
                dialog.log(text);
                dialog.onConfirm(() -> truncateText(text));
                dialog.show();
            } else {
                // All other users synthesize the full trimmed text, with the length taken from it.
                currentTask.text = text;
                currentTask.length = currentTask.text.length();
                startSynthesis();
            }
        }
    }
}
