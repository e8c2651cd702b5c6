/*
 * Hosts the single-text speech synthesis screen: it lets the user pick an anchor voice from a
 * list, starts synthesis of the current record through the shared SynthesizerManage singleton, and
 * reacts to app-wide "refresh" bus events by resetting or restoring synthesis state. Global
 * choices such as voice, anchor and progress live in the AppConfig singleton, while buffer
 * progress, working flags and PCM files live on SynthesizerManage, so most handlers change both
 * together. The fragment registers itself as the synthesizer listener before each start, and the
 * buffer-progress and combine callbacks then drive the progress and loading dialogs.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnItemClick;
import com.telnelia.cuxiaopeiyin.JsonUtils.callback.FileCallback;
import com.telnelia.cuxiaopeiyin.JsonUtils.listener.AnchorListener;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.user.Record;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.common.AppUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StoragePaths;
import com.telnelia.cuxiaopeiyin.bl.rxbus.RecordMeta;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.ui.adapter.UseAnchorAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.cuxiaopeiyin.ui.tts.AnchorActivity;
import com.telnelia.widget.DelayTimeView;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import java.util.ArrayList;
import java.util.List;
import toolkit.logging.core.Logger;
import toolkit.storage.prefs.SharedPrefs;

public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener, AnchorListener.OnAnchorPlayListener,
        DelayTimeView.OnTimeChangeListener, FileCallback {
    @BindView(R.id.textInput)
    EditText mEditText;
    @BindView(R.id.playText)
    TextView mPlayTv;
    @BindView(R.id.speed_text)
    TextView mSpeedTv;
    private LoadingDialog progressDialog;
    /**
     * Read on the UI thread in onSynthesizeBufferProgress: while true the progress dialog is
     * updated, and when false any buffer callback dismisses it.
     */
    private boolean isCancelled = false;
    /**
     * Must be non-null before startSynthesis runs, since its text length is read there without a
     * check.
     */
    private Record currentTask = null;
    List<AnchorDetail.AnchorBean> anchorList = new ArrayList<AnchorDetail.AnchorBean>();
    /**
     * Compared with the editor text in the "vip" event; when they match and it is non-empty, the
     * synthesizer is left as is.
     */
    private String lastInputText = null;
    private int anchorId = 0;
    /**
     * The 20 here is only an initial value; startSynthesis replaces it with a value computed from
     * the text length.
     */
    private int chunkLength = 20;
    int maxProgress;
    int segmentIndex;
    LoadingDialog2 loadingDialog;
    UseAnchorAdapter anchorAdapter;

    /**
     * Every run restarts segment counting at zero and recomputes maxProgress and chunkLength from
     * the current text length, so a longer text gets its own values rather than those of the last
     * run.
     */
    private void startSynthesis(boolean isContinue) {
        segmentIndex = 0;
        Logger.d("voiceId = " + AppConfig.getInstance().getVoiceId());
        Logger.d("mTTSData.text.length() = " + currentTask.text.length());
        maxProgress = AppUtils.calcMaxProgress(currentTask.text.length());
        chunkLength = AppUtils.calcChunkLength(currentTask.text.length());
        Logger.d("maxProgress = " + maxProgress);
        uiHandler.sendEmptyMessageDelayed(107, 1000);
        // isMulti is forced to false here, which means a later "reset" event will reset and cancel
        // this run.
        SynthesizerManage.instance(getHostActivity()).isContinue = isContinue;
        SynthesizerManage.instance(getHostActivity()).isMulti = false;
        // The listener is set before start so that progress and combine callbacks for this run
        // reach this fragment.
        SynthesizerManage.instance(getHostActivity()).setSynthesizerManageListener(TTSFragment2.this);
        SynthesizerManage.instance(getHostActivity()).start(currentTask);
    }

    @OnItemClick(R.id.anchorlist)
    public void OnItemClick(int position) {
        // A position equal to the list size lies past the last anchor and opens AnchorActivity
        // tagged with "from"="tts" instead of selecting a voice.
        if(position == anchorList.size()){
            resetPlayButton();
            CommonUtils.clearState();
            Intent intent = new Intent();
            intent.setClass(getHostActivity(), AnchorActivity.class);
            intent.putExtra("from", "tts");
            openActivity(intent);
            return;
        }
        // Tapping the already selected anchor while offline only clears the common state and keeps
        // the current selection.
        if (position == anchorAdapter.getSelectedIndex() && !CommonUtils.isNetworkAvailable()) {
            CommonUtils.clearState();
            return;
        }
        anchorAdapter.onCategorySelected(position);
        anchorAdapter.notifyDataSetChanged();
        SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getHostActivity()).clearPcmFile();

        AppConfig config = AppConfig.getInstance();
        AnchorDetail.AnchorBean bean = anchorList.get(position);
        // Choosing a voice that differs from the configured id and category drops the cached input
        // text, cache key and position, so old synthesized audio is not reused with the new voice.
        if (!bean.matchesIdentity(config.getVoiceId(), config.getVoiceCategory())) {
            config.setSynthesizing(false);
            config.setInputText("");
            config.setCacheKey("");
            config.setPosition(-1);
        }
        // Progress is reset to 50 on every valid selection, whether or not the voice changed.
        config.setProgress(50);
        config.setAnchorName(bean.getName());
        config.setAnchorVip(bean.getIssvip());
        config.setAnchorId(bean.getId());
        config.setAnchorLang(bean.getLg());
        Anchor anchor = AnchorManager.instance().getAnchorByIdAndName(bean.getId(), bean.getName());
        // The icon and remembered anchor are updated only when AnchorManager knows this id and
        // name pair; otherwise the previous icon stays in the config.
        if (anchor != null) {
            config.setIcon(anchor.getIcon());
            AnchorManager.instance().rememberSelectedAnchor(anchor);
        }
        resetPlayButton();
        mPlayTv.setText("点击播放");
        mSpeedTv.setText(getSpeedText());
        playAudioSegment(bean.getUrl());
        Logger.d("clearCache()");
        // The synthesizer is reset after the preview starts, so a later play synthesizes again
        // with the new anchor.
        resetSynthesizer();
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {
            @Tag("refresh")
    })
    public void onRefresh(RecordMeta recordMeta) {
        // Actions are compared with action.equals, so a RecordMeta with a null action throws
        // before reaching any branch.
        String action = recordMeta.action;

        if (action.equals("anchor")) {
            clearSelection();
            resetSynthesizer();
            return;
        } else if (action.equals("anchor_updata")) {
            int index = anchorAdapter.getSelectedIndex();
            // When the selected index is inside the list, the anchor fields are copied from that
            // entry; otherwise anchors are reloaded and a fixed default name and id are written.
            if (null != anchorList && anchorList.size() > index) {
                AnchorDetail.AnchorBean bean = anchorList.get(index);
                AppConfig.getInstance().setAnchorName(bean.getName());
                AppConfig.getInstance().setAnchorVip(bean.getIssvip());
                AppConfig.getInstance().setAnchorId(bean.getId());
                AppConfig.getInstance().setAnchorLang(bean.getLg());
            } else {
                AnchorManager.instance().loadAnchors();
                AppConfig.getInstance().setAnchorName("思佳");
                AppConfig.getInstance().setAnchorId("al_sijia");
            }
            resetSynthesizer();
            clearSelection();
            return;
        } else if (action.equals("speed")) {
            String str = getSpeedText();
            // The synthesizer is reset only if the speed label would change; an unchanged speed
            // keeps the current audio.
            if (!str.equals(mSpeedTv.getText().toString())) {
                resetSynthesizer();
            }
            mSpeedTv.setText(str);
            return;
        } else if (action.equals("music")) {
            applyMusic(AppConfig.getInstance().getCurrentMusic());
            selectCurrentMusic();
            anchorId = 0;
            return;
        } else if (action.equals("txtInput")) {
            clearSelection();
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
            SynthesizerManage.instance(getHostActivity()).clearPcmFile();
            AppConfig.getInstance().setProgress(50);
            restoreCachedText();
            restoreCachedText2();
        } else if (action.equals("txtInput2")) {
            clearSelection();
            String text = (String) SharedPrefs.getString(getHostActivity(), "cache", "");
            mEditText.setText(text);
            mSpeedTv.setText(getSpeedText());
            applyMusic(AppConfig.getInstance().getCurrentMusic());
            selectCurrentMusic();
        } else if (action.equals("muiltInput")) {
            resetSynthesizer();
            clearSelection();
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
            SynthesizerManage.instance(getHostActivity()).clearPcmFile();
            AppConfig.getInstance().setProgress(50);
            restoreCachedText();
            restoreCachedText2();
        } else if (action.equals("save_file")) {
            // Removes the combined synthesizer.mp3 under the base storage path and marks the
            // manager idle with zero buffered progress.
            FileUtils.deleteFile(StoragePaths.getBasePath() + "synthesizer.mp3");
            SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress = 0;
            SynthesizerManage.instance(getHostActivity()).isWorking = false;
            return;
        } else if (action.equals("reset")) {
            // Multi-mode runs ignore "reset"; only a single-text run is reset and cancelled.
            if (!SynthesizerManage.instance(getHostActivity()).isMulti) {
                resetSynthesizer();
                SynthesizerManage.instance(getHostActivity()).cancel();
            }
        } else if (action.equals("stop_sysc_index")) {
            int status = recordMeta.getStatus();
            // Only status 0 or -1 stops speaking and resets; every other status is ignored.
            if (status == 0 || status == -1) {
                stopSpeaking();
                resetSynthesizer();
                return;
            }
            return;
        } else if ("vip".equals(action)) {
            if (!TextUtils.isEmpty(lastInputText) && lastInputText.equals(mEditText.getText().toString()))
                return;
            Logger.d("clearCache()");
            resetSynthesizer();
        } else if (action.equals("userinfo")) {
            updateSizeLabel();
        }
    }

    @Override
    public void onSynthesizeBufferProgress(final int progress) {
        Logger.d("progress = " + progress);
        // The callback may come off the main thread and after the fragment is detached, so it is
        // dropped when there is no host activity and otherwise moved to the UI thread.
        if (getHostActivity() != null)
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled) {
                        if (progressDialog != null) {
                            uiHandler.removeMessages(107);
                            // Reported progress is capped at 99 on the dialog: for example 100 or
                            // 120 shows as 99, while 45 shows as 45.
                            if (progress < 100) {
                                progressDialog.setProgress(100, progress);
                            } else {
                                progressDialog.setProgress(100, 99);
                            }
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }
            });
    }

    @Override
    public void onSynthesizeCombine(int state) {
        // State 1 closes both dialogs and posts message 106 carrying a status text; any other
        // state closes only the loading dialog.
        if (state == 1) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (loadingDialog != null)
                loadingDialog.dismiss();
            // Clearing the reference in both branches means repeated combine callbacks skip the
            // dismiss instead of acting on a dialog that is already gone.
            loadingDialog = null;
            Message message = new Message();
            message.what = 106;
            message.obj = "音频生成中...";
            uiHandler.sendMessage(message);
        } else {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
