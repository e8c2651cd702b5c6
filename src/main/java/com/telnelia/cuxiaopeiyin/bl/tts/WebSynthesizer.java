/*
 * Turns the text held by the base synthesizer into audio through authenticated HTTP requests, one
 * frame at a time, and saves each frame as a file under the temp path. A text of at most 300
 * characters, or any text in only-sync mode, is a single frame fetched with request 12001; a
 * longer text is first split by request 12012 into sentences, and each sentence is then fetched in
 * order with request 12014 and downloaded. onSynthesisCompleted reports progress after each frame
 * and either moves on to the next frame or calls finishAudio, which copies, downloads or
 * concatenates the frames into the final file before end(). Every request captures
 * requestGeneration, which initSpeechParams and cancel increment, so callbacks from a replaced or
 * cancelled run are dropped.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ToastHost;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.SynInfos;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.StringUtils;
import com.telnelia.cuxiaopeiyin.audio.ffmpeg.AudioCommands;
import com.telnelia.cuxiaopeiyin.api.callback.ResultCallback;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager.DownloadCallback;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.member.pay.PointsErrorCheck;
import com.telnelia.cuxiaopeiyin.member.pay.ResultCodeChecker;
import com.telnelia.cuxiaopeiyin.settings.cache.EventTracker;
import com.telnelia.cuxiaopeiyin.dialog.PointsInsufficientDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 云端合成器，调用HTTP接口
 */
public class WebSynthesizer extends BaseSynthesizer implements ToastHost {
    /**
     * Run counter: every async request reads it once before sending, and isCurrentRequest compares
     * that snapshot with the current value, so any increment makes all callbacks already in flight
     * do nothing.
     */
    private final AtomicLong requestGeneration = new AtomicLong();

    /**
     * URL of the whole audio, set from the single-frame response or from the response for the last
     * split frame; finishAudio either passes it on or tries to download it. initSpeechParams
     * clears it for each new run.
     */
    private String completeAudioUrl;
    /**
     * Set only on the single-frame path; finishWithAudio passes it on only together with a
     * non-null audio URL.
     */
    private String completeMarkedAudioUrl;


    /**
     * Voice and speed read from SettingsStore in initSpeechParams; response callbacks compare the
     * values they captured against these and drop responses made for other settings.
     */
    private String voiceId;
    private String speechRate;

    /**
     * Stream opened by startSynthesizer for a frame file that is missing or short; it is reset to
     * null whenever the current frame file does not exist, so a new stream is opened for that
     * frame.
     */
    private FileOutputStream mOs;

    int num = 0;


    /**
     * Sentence texts from the split request, indexed by frame number; its size becomes
     * mTotalFrames. It starts empty, so initSpeechParams can take its size before any split.
     */
    List<String> list = new ArrayList<>();

    /**
     * The only message type mHandler reacts to.
     */
    private static final int MSG_GET_TOKEN = 1;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_GET_TOKEN) {
                if (!isWorking) {
                    isWorking = true;
                    startSynthesizer();
                }
            }
        }
    };



    public WebSynthesizer(Context context) {
        super(context);
    }

    @Override
    public void initSpeechParams() {
        // Incremented first so that no callback from the previous run can touch the fields reset
        // below.
        requestGeneration.incrementAndGet();
        // Cleared so a whole-audio URL from the previous text can never be handed on for this one.
        completeAudioUrl = null;
        completeMarkedAudioUrl = null;
        voiceId = SettingsStore.getInstance().getVoicePersonId();
        speechRate = SettingsStore.getInstance().getVoiceSpeed();
        mText = getSynText(mText,true);

        // Only-sync always uses one frame; nothing is requested here, and the frame is fetched
        // once startSynthesizer runs with isWorking already true.
        if (isOnlySync) {
            isWorking = true;
            mTotalFrames = 1;
        }else {
        // With no sentence list left from an earlier split, the task id is cleared before the
        // check below reads it.
        if (list == null || list.size() < 1) {
            mTaskId = "";
        }
        // When the check on mTaskId returns false, a long text reuses the current list as its
        // frames and posts MSG_GET_TOKEN; when it returns true, a long text goes to
        // requestSpliteText first. In both branches a text of at most 300 characters is one frame:
        // 300 characters gives mTotalFrames 1, while 301 takes the list or split path.
        if (!StringUtils.isEmpty(mTaskId)) {
            if (mText.length() <= 300) {
                isWorking = true;
                mTotalFrames = 1;
            }else {
            // One frame per sentence already in the list.
            mTotalFrames = list.size();
            mHandler.sendEmptyMessage(MSG_GET_TOKEN);
            }
        } else{
            if (mText.length() <= 300) {
                isWorking = true;
                mTotalFrames = 1;
            }else {
            requestSpliteText();
            }
        }}

    }
    /**
     * Called after mFrame has moved on, a preview (isContinue) pauses after every third frame until
     * its playback catches up: when mFrame - 1 is a positive multiple of 3, isOver is set. For
     * example mFrame 4 gives 3 % 3 == 0 and pauses, while mFrame 3 gives 2 and does not. If
     * continueSycn has already set isReset, the counters reset and isOver is cleared at once, so
     * no pause happens. A compose has no playback to resume it and runs to the last frame.
     */
    private void resetContinueData() {
        if (isContinue && mFrame - 1 > 0) {
            if ((mFrame - 1) % 3 == 0) {
                isOver = true;
                if (isReset) {
                    continueNum = 0;
                    continueSize = 3;
                    isOver = false;
                }
            }
        }

    }

    @Override
    public void continueSycn() {
        // isReset stays true when there is no pause yet, so the next pause point in
        // resetContinueData is skipped. During a pause the counters reset and synthesis resumes
        // only if frames remain; isReset is cleared only in that case.
        isReset = true;
        if (isOver) {
            continueNum = 0;
            continueSize = 3;
            isOver = false;
            if (mFrame < mTotalFrames) {
                isReset = false;
                continueSynthesizer();
            }
        }
    }

    @Override
    public void startSynthesizer() {
        // Both the handler and initSpeechParams set isWorking before this runs; a cancelled or
        // finished run stops here.
        if (!isWorking) {
            return;
        }
        // A stream left from an earlier frame is dropped when this frame's file is missing, so the
        // check below opens a new one.
        File file = new File(getFileName(mFrame));
        if (!file.exists()){
            mOs = null;
        }

        // A stream is opened and closed at once, leaving an empty file, only for a missing file or
        // one under 1000 bytes, and only when none was opened yet. A failure is printed and the
        // frame is still requested.
        if ((!FileUtils.isFileExists(getFileName(mFrame)) ||
                (FileUtils.isFileExists(getFileName(mFrame)) && FileUtils.getFileLength(mContext, getFileName(mFrame)) < 1000))&& mOs == null){
            try {
                mOs = new FileOutputStream(getFileName(mFrame));
                mOs.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isComplete = false;
        // A frame file over 1000 bytes counts as already made and skips the network. A file of
        // exactly 1000 bytes matches neither this test nor the "< 1000" test above, so it is
        // requested again without a new stream.
        if (FileUtils.isFileExists(getFileName(mFrame)) && FileUtils.getFileLength(mContext, getFileName(mFrame)) > 1000) {
            onSynthesisCompleted();
        } else if (mTotalFrames == 1) {

            // Single frame: the whole text is sent in one request.
            requestSingleFrame(mText,voiceId, speechRate, mFrame);

        } else {
            // Split text: the sentence at the current frame index is requested under the current
            // task id.
            requestSysc(list.get(mFrame),voiceId, speechRate, mFrame,mTaskId);
        }
    }

    public void onSynthesisCompleted() {
        // Progress can only be 100 here on a second pass after the last frame. If the check on the
        // final file path then returns false, the run stops with a language message chosen by the
        // anchor's "ZH" or "EN" code; for any other code it stops without reporting.
        if (mTotalBufferProgress == 100 && !FileUtils.isFileExists(getSynthesizerFilePath())) {
            String lg = mAnchor.getDetail().getAnchor().getLg();
            if (lg.equalsIgnoreCase("ZH")) {
                mSynthesizerManageListener.onSynthesizeEnd(0x2710,
                        mContext.getString(R.string.OnlyPlayChinese));
                EventTracker.logEvent(mContext, "Synthesize_ErrorCode", "sbc===当前发音人只能播放中文");
            } else if (lg.equalsIgnoreCase("EN")) {
                mSynthesizerManageListener.onSynthesizeEnd(0x2710,
                        mContext.getString(R.string.OnlyPlayEnglish));
                EventTracker.logEvent(mContext, "Synthesize_ErrorCode", "sbc===当前发音人只能播放英文");
            }
            isWorking = false;
            return;
        }
        // Integer percentage of frames done, counting the current frame: frame 1 of 3 gives 2 *
        // 100 / 3 = 66, and the last frame always gives 100.
        mTotalBufferProgress = (mFrame + 1) * 100 / mTotalFrames;
        mSynthesizerManageListener.onSynthesizeBufferProgress(mTotalBufferProgress);
        // The first frame starts playback; each later frame reports its index and file so it can
        // be queued.
        if (mFrame == 0) {
            mSynthesizerManageListener.onSynthesizePlaying();
        }else {
            mSynthesizerManageListener.onSynthesizeFlameEnd(mFrame,getFileName(mFrame));
        }
        isComplete = true;
        // mFrame moves on here, so later code sees the next index; after the last frame the run
        // stops working and progress is fixed at 100.
        if (++mFrame >= mTotalFrames) {
            isWorking = false;
            mTotalBufferProgress = 100;
            finishAudio();
        } else {
            resetContinueData();
            continueSynthesizer();
        }
    }

    private void finishAudio() {
        // The combine stage is announced with 1 only when this is not a continued run.
        if (!this.isContinue) {
            this.mSynthesizerManageListener.onSynthesizeCombine(1);
        }

        // A single frame is the whole result: frame 0 is copied to the final path and the server
        // URL passed on.
        if (this.mTotalFrames == 1) {
            FileUtils.copyFile(getFileName(0), getSynthesizerFilePath());
            this.finishWithAudio(this.completeAudioUrl);
            return;
        }
        // A final file that already exists is used as is, and no download or concatenation
        // happens.
        if (FileUtils.isFileExists(getSynthesizerFilePath())) {
            this.finishWithAudio(this.completeAudioUrl);
        } else {
            // Captured before the async download so that its callbacks can tell whether this run
            // is still current.
            final long generation = this.requestGeneration.get();
            // When the check on completeAudioUrl returns true, the local frames are concatenated;
            // otherwise the server's whole audio is downloaded, and a failed download falls back
            // to concatenation.
            if (StringUtils.isEmpty(this.completeAudioUrl)) {
                this.combineDownloadedFrames(generation);
            } else {
                DownloadManager.getInstance().download(this.completeAudioUrl, getTmpPath(), ".synthesizer.mp3", new DownloadCallback() {
                    @Override
                    public void onError(String error) {
                        if (isCurrentRequest(generation)) {
                            combineDownloadedFrames(generation);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        if (isCurrentRequest(generation)) {
                            finishWithAudio(completeAudioUrl);
                        }
                    }
                });
            }
        }
    }

    private void combineDownloadedFrames(final long generation) {
        // Frame files are listed in frame order 0 to mTotalFrames - 1, which sets the order of the
        // joined audio.
        ArrayList list1 = new ArrayList();

        for(int i = 0; i < this.mTotalFrames; ++i) {
            list1.add(this.getFileName(i));
        }

        AudioCommands.concatAudios(list1, this.getSynthesizerFilePath(), new ResultCallback() {
            @Override
            public void onFailed(String message) {
                if (isCurrentRequest(generation)) {
                    mSynthesizerManageListener.onSynthesizeEnd(500, "合成音频拼接失败");
                }
            }

            @Override
            public void onSuccess(String result) {
                if (isCurrentRequest(generation)) {
                    // A locally joined file has no server copy, so null is passed and neither URL
                    // is stored.
                    finishWithAudio(null);
                }
            }

            @Override
            public void onFailed(String code, String message) {
                ResultCallback.super.onFailed(code, message);
            }
        });
    }

    private void finishWithAudio(String audioUrl) {
        // The marked URL goes with the audio URL only, so a null audio URL always clears both.
        this.mTtsData.audioUrl = audioUrl;
        this.mTtsData.markedUrl = audioUrl == null ? null : completeMarkedAudioUrl;
        this.end();
    }

    // Callbacks of cancelled or superseded requests are ignored
    private boolean isCurrentRequest(long generation) {
        return !isCanceled && this.requestGeneration.get() == generation;
    }

    /**
     * Stale callbacks are dropped first. ResultCodeChecker is checked before PointsErrorCheck, and
     * if either matches, the run stops and a dialog is shown, but only on a FragmentActivity that
     * is still alive; otherwise nothing is reported. All other codes leave isWorking untouched.
     */
    private void onRequestFailed(long generation, String code, String message) {
        if (!isCurrentRequest(generation)) {
            return;
        }
        boolean codeMatched = ResultCodeChecker.isQuotaExhausted(code, message);
        if (codeMatched || PointsErrorCheck.isPointsInsufficient(code, message)) {
            this.isWorking = false;

            Activity activity;
            // The context is used when it is an Activity itself; otherwise the app's current
            // activity is asked for.
            if (this.mContext instanceof Activity) {
                activity = (Activity)this.mContext;
            } else {
                activity = MyApplication.getInstance().getCurrentActivity();
            }

            if (activity instanceof  FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
                // The result-code case reports "100051"; the points case reports "100056".
                this.mSynthesizerManageListener.onSynthesizeFailed(codeMatched ? "100051" : String.valueOf(100056));
                if (codeMatched) {
                    PointsInsufficientDialog.showPointsDialog((FragmentActivity)activity);
                } else {
                    PointsInsufficientDialog.showSimple((FragmentActivity)activity);
                }
            }
        } else if (!code.equals("100046") && !code.equals("100047") && !code.equals("100048") && !code.equals("100049") && !code.equals("100050")) {
            // "100054" and "100055" both end with 100055 and also report failure "100055"; any
            // other code ends with 500 and the server message.
            if ("100054".equals(code) || "100055".equals(code)) {
                this.mSynthesizerManageListener.onSynthesizeEnd(100055, message);
                this.mSynthesizerManageListener.onSynthesizeFailed("100055");
                return;
            }
            this.mSynthesizerManageListener.onSynthesizeEnd(500, message);
        } else {
            this.mSynthesizerManageListener.onSynthesizeFailed("100046");
        }
    }

    private void requestSpliteText() {
        // Only the text is sent; the request is the same whatever the voice or speed.
        HashMap map = new HashMap();
        map.put("text", this.mText);
        final long generation = this.requestGeneration.get();
        AuthHelper.request(this.mContext, "12012", new com.google.gson.Gson().toJson(map), new ResultCallback() {
            @Override
            public void onFailed(String code, String message) {
                onRequestFailed(generation, code, message);
            }

            @Override
            public void onSuccess(String result) {
                if (!isCurrentRequest(generation)) {
                    return;
                }
                SynInfos infos = new com.google.gson.Gson().fromJson(result, SynInfos.class);
                // The split is used only when it has at least one sentence and the check on its
                // task id returns false; the list, task id and frame count are then replaced
                // together before the handler starts frame 0.
                if (infos != null && infos.serverUri != null && !infos.serverUri.isEmpty() && !StringUtils.isEmpty(infos.taskId)) {
                    WebSynthesizer.this.list = infos.serverUri;
                    mTaskId = infos.taskId;
                    mTotalFrames = list.size();
                    mHandler.sendEmptyMessage(MSG_GET_TOKEN);
                } else {
                    // Any other reply ends the run with 500, and no frame is requested.
                    mSynthesizerManageListener.onSynthesizeEnd(500, "合成服务未返回有效分句");
                }
            }

            @Override
            public void onFailed(String message) {
                // AuthHelper reports a status (e.g. "100051") or its text this way.
                onRequestFailed(generation, message, message);
            }
        });
    }

    private void requestSysc(final String content,final String voiceId,final String speechrate,final int frame,final String taskid) {
        HashMap map = new HashMap();
        // The body reads the voice and the sentence from fields, while the parameters are kept
        // only so the response callback can compare them with the current state.
        map.put("anchor", this.voiceId);
        map.put("anchorVolume", "50");
        map.put("speed", speechrate);
        // Emotion fields are always present: with emotion off they are sent as "0".
        if (SettingsStore.getInstance().isVoiceEmotion()) {
            map.put("isEmotion", "1");
            map.put("degree", SettingsStore.getInstance().getVoiceDegree());
            map.put("style", SettingsStore.getInstance().getVoiceEmotion());
        } else {
            map.put("isEmotion", "0");
            map.put("degree", "0");
            map.put("style", "0");
        }
        // The frame index, frame count and task id let the server place this sentence within its
        // split task.
        map.put("currentFrame", this.mFrame + "");
        map.put("totalFrame", this.mTotalFrames + "");
        map.put("taskId", this.mTaskId);
        map.put("text", this.list.get(mFrame));
        map.put("isSrt", "1");
        map.put("superAnchor", SettingsStore.getInstance().isSVipVoicePerson());
        // Fixed timing and volume options; this path sends textInterval "0", while the
        // single-frame path sends "3".
        HashMap advance = new HashMap();
        advance.put("afterTextTime", "0");
        advance.put("beforeTextTime", "2");
        advance.put("loopTime", "1");
        advance.put("musicEndTime", "-1");
        advance.put("musicStartTime", "0");
        advance.put("musicVolumeRatio", "1");
        advance.put("textInterval", "0");
        advance.put("textVolumeRatio", "1");
        map.put("advance", advance);
        final long generation = this.requestGeneration.get();
        AuthHelper.request(this.mContext, "12014", new com.google.gson.Gson().toJson(map), new ResultCallback() {
            @Override
            public void onFailed(String code, String message) {
                onRequestFailed(generation, code, message);
            }

            @Override
            public void onSuccess(String result) {
                if (!isCurrentRequest(generation)) {
                    return;
                }
                // The response is dropped if the task, frame, speed or voice changed since
                // sending, or if the text no longer holds this sentence.
                if (!taskid.equals(mTaskId)) {
                    return;
                }
                if (frame != mFrame || !speechrate.equals(speechRate) || !voiceId.equals(WebSynthesizer.this.voiceId)) {
                    return;
                }
                if (!mText.contains(content)) {
                    return;
                }
                // If the frame file was made meanwhile, the response is not used and the frame
                // counts as done.
                if (FileUtils.isFileExists(getFileName(mFrame))
                        && FileUtils.getFileLength(mContext, getFileName(mFrame)) > 1000) {
                    onSynthesisCompleted();
                    return;
                }
                SynInfos synInfos = new com.google.gson.Gson().fromJson(result, SynInfos.class);
                if (synInfos == null) {
                    mSynthesizerManageListener.onSynthesizeEnd(500, "合成服务未返回分段音频");
                    return;
                }
                // currentMp3Url is preferred; rawMp3Url is used when the check on currentMp3Url
                // returns true.
                String audioUrl = StringUtils.isEmpty(synInfos.currentMp3Url)
                        ? synInfos.rawMp3Url : synInfos.currentMp3Url;
                if (StringUtils.isEmpty(audioUrl)) {
                    mSynthesizerManageListener.onSynthesizeEnd(500, "合成服务未返回分段音频");
                    return;
                }
                // Only the last frame's response sets the whole-audio URL, preferring intactRawUrl
                // and falling back to intactOssUrl.
                if (frame + 1 == mTotalFrames) {
                    completeAudioUrl = StringUtils.isEmpty(synInfos.intactRawUrl)
                            ? synInfos.intactOssUrl : synInfos.intactRawUrl;
                }
                // Saved under the temp path with the frame index in its suffix, for example
                // ".2.mp3" for frame 2.
                DownloadManager.getInstance().download(
                        audioUrl,
                        getTmpPath(),
                        "." + frame + ".mp3",
                        new DownloadCallback() {
                            @Override
                            public void onError(String error) {
                                if (!isCurrentRequest(generation)) {
                                    return;
                                }
                                mSynthesizerManageListener.onSynthesizeEnd(500, "下载失败");
                            }

                            @Override
                            public void onSuccess() {
                                if (!isCurrentRequest(generation)) {
                                    return;
                                }
                                // Frame and task are checked again because the run may have moved
                                // on while the download ran.
                                if (frame != mFrame) {
                                    return;
                                }
                                if (!taskid.equals(mTaskId)) {
                                    return;
                                }
                                onSynthesisCompleted();
                            }
                        });
            }

            @Override
            public void onFailed(String message) {
                // AuthHelper reports a status (e.g. "100051") or its text this way.
                onRequestFailed(generation, message, message);
            }
        });
    }

    /**
     * The single-frame request sends the whole text and no frame, task or total fields.
     */
    private void requestSingleFrame(final String content,final String voiceId,final String speechrate, final int frame) {
        HashMap map = new HashMap();
        map.put("anchor", this.voiceId);
        map.put("anchorVolume", "50");
        map.put("speed", speechrate);
        if (SettingsStore.getInstance().isVoiceEmotion()) {
            map.put("isEmotion", "1");
            map.put("degree", SettingsStore.getInstance().getVoiceDegree());
            map.put("style", SettingsStore.getInstance().getVoiceEmotion());
        } else {
            map.put("isEmotion", "0");
            map.put("degree", "0");
            map.put("style", "0");
        }

        map.put("text", content);
        map.put("superAnchor", SettingsStore.getInstance().isSVipVoicePerson());
        HashMap advance = new HashMap();
        advance.put("afterTextTime", "0");
        advance.put("beforeTextTime", "2");
        advance.put("loopTime", "1");
        advance.put("musicEndTime", "-1");
        advance.put("musicStartTime", "0");
        advance.put("musicVolumeRatio", "1");
        advance.put("textInterval", "3");
        advance.put("textVolumeRatio", "1");
        map.put("advance", advance);
        final long generation = this.requestGeneration.get();
        AuthHelper.request(this.mContext, "12001", new com.google.gson.Gson().toJson(map), new ResultCallback() {
            @Override
            public void onFailed(String code, String message) {
                WebSynthesizer.this.onRequestFailed(generation, code, message);
            }

            @Override
            public void onSuccess(String result) {
                if (!WebSynthesizer.this.isCurrentRequest(generation)) {
                    return;
                }

                // Same staleness rule as the split path: a response for another frame, speed,
                // voice or text is dropped.
                if (frame != WebSynthesizer.this.mFrame || !speechrate.equals(speechRate) || !voiceId.equals(WebSynthesizer.this.voiceId)) {
                    return;
                }

                if (!WebSynthesizer.this.mText.contains(content)) {
                    return;
                }

                if (FileUtils.isFileExists(getFileName(mFrame))
                        && FileUtils.getFileLength(WebSynthesizer.this.mContext, getFileName(mFrame)) > 1000) {
                    WebSynthesizer.this.onSynthesisCompleted();
                    return;
                } else {
                    SynInfos synInfos = new com.google.gson.Gson()
                            .fromJson(result, SynInfos.class);

                    // Only rawMp3Url is accepted here; without it the run ends with 500.
                    if (synInfos == null || StringUtils.isEmpty(synInfos.rawMp3Url)) {
                        WebSynthesizer.this.mSynthesizerManageListener.onSynthesizeEnd(500, "合成服务未返回音频");
                        return;
                    }
                    // Stored for finishAudio, which passes both on once the only frame is done.
                    completeAudioUrl = synInfos.rawMp3Url;
                    completeMarkedAudioUrl = synInfos.aigcMp3Path;
                    DownloadManager.getInstance()
                            .download(
                                    synInfos.rawMp3Url,
                                    getTmpPath(),
                                    "." + mFrame + ".mp3",
                                    new DownloadCallback() {
                                        @Override
                                        public void onError(String error) {
                                            if (!isCurrentRequest(generation)) {
                                                return;
                                            }
                                            WebSynthesizer.this.mSynthesizerManageListener.onSynthesizeEnd(500, "下载失败");
                                        }

                                        @Override
                                        public void onSuccess() {
                                            if (!isCurrentRequest(generation)) {
                                                return;
                                            }
                                            if (frame != WebSynthesizer.this.mFrame) {
                                                return;
                                            }
                                            onSynthesisCompleted();
                                        }
                                    });
                }
            }

            @Override
            public void onFailed(String message) {
                // AuthHelper reports a status (e.g. "100051") or its text this way.
                onRequestFailed(generation, message, message);
            }
        });
    }

    /**
     * Reports usage of the given text under 1155, with type "2" for a super anchor and "1"
     * otherwise. The combine stage is announced before the report unless this is a continued run,
     * and the result is only shown as a toast.
     */
    public void requestTextControl(String content) {

        HashMap map = new HashMap();
        if(SettingsStore.getInstance().isSVipVoicePerson()){
            map.put("type","2");
        }else {
            map.put("type","1");
        }
        map.put("textnum",content);
        if(!this.isContinue){
            if (mSynthesizerManageListener != null) {
                mSynthesizerManageListener.onSynthesizeCombine(1);
            }
        }
        AuthHelper.request(mContext,
                "1155", new com.google.gson.Gson().toJson(map), new ResultCallback() {
                    @Override
                    public void onFailed(String code, String message) {
                        ResultCallback.super.onFailed(code, message);
                    }

                    @Override
                    public void onSuccess(String result) {
                        toast("增加虚拟消耗成功");
                    }

                    @Override
                    public void onFailed(String message) {
                        toast("增加虚拟消耗失败"+message);
                    }
        });
    }

    /**
     * Pause, resume and stop do nothing here, so cancel stops requests only through the generation
     * counter and flags.
     */
    @Override
    public void pauseSpeaking() {
    }

    @Override
    public void resumeSpeaking() {
    }

    @Override
    public void stopSpeaking() {
    }


    @Override
    public void cancel() {
        // Incremented before anything else, so callbacks already queued see a newer generation;
        // isCanceled alone also makes isCurrentRequest false.
        requestGeneration.incrementAndGet();
        super.cancel();
        isCanceled = true;
        stopSpeaking();
        isWorking = false;
        // The listener may be null here, unlike on the synthesis paths, so it is checked.
        if (mSynthesizerManageListener != null) {
            mSynthesizerManageListener.onSynthesizePause();
        }
    }

    /**
     * All toast variants go to the ToastHost defaults, along with the text,
     * object, resource id or duration.
     */
    @Override
    public void toast(CharSequence text) {
        ToastHost.super.toast(text);
    }

    public void toast(Object stringId) {
        ToastHost.super.toast(stringId);
    }

    public void toast(int stringId) {
        ToastHost.super.toast(stringId);
    }

    public void toast(Object stringId, long time) {
        ToastHost.super.toast(stringId, time);
    }

}
