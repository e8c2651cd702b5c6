/*
 * Entry point of synthesis for the screens: a singleton that creates the cloud engine
 * (WebSynthesizer) and drives it. start hands a task record to the engine with the voice chosen in
 * SettingsStore; the run state the screens read (isWorking, mTotalBufferProgress, isOver...) is the
 * state shared with the engine (see BaseSynthesizer). When a run ends, savePcmFileAndDeleteSrcFile
 * keeps the result under the base path, points the record at it and removes the frame files.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 合成管理
 */
public class SynthesizerManage extends BaseSynthesizer {
    private static SynthesizerManage instance;

    private BaseSynthesizer mSynthesizer;

    private SynthesizerManage(Context context) {
        super(context);
    }

    public static synchronized SynthesizerManage instance(Context context) {
        if (instance == null) {
            instance = new SynthesizerManage(context);
        }
        // The latest screen is kept, so failure dialogs open on the activity now in front.
        if (context != null) {
            instance.mContext = context;
            if (instance.mSynthesizer != null) {
                instance.mSynthesizer.mContext = context;
            }
        }
        return instance;
    }

    private BaseSynthesizer engine() {
        if (mSynthesizer == null) {
            mSynthesizer = new WebSynthesizer(mContext);
        }
        return mSynthesizer;
    }

    /**
     * 开始合成 ttsData.text，音色取 SettingsStore 当前主播
     */
    public void start(WorkRecord ttsData) {
        if (ttsData == null) {
            return;
        }
        mTtsData = ttsData;
        isCanceled = false;
        isWorking = false;
        isComplete = false;
        isOver = false;
        isReset = false;
        continueNum = 0;
        continueSize = 3;
        mTotalBufferProgress = 0;
        BaseSynthesizer engine = engine();
        engine.mContext = mContext;
        engine.mText = ttsData.text;
        engine.mFrame = 0;
        engine.mTotalFrames = 0;
        engine.mAnchor = AnchorManager.instance().getAnchorById(SettingsStore.getInstance().getVoicePersonId());
        if (mSynthesizerManageListener != null) {
            mSynthesizerManageListener.onSynthesizeBegin();
        }
        engine.initSpeechParams();
        // The single-frame path sets isWorking itself and waits for this call; the split path
        // starts from its handler once the sentences arrive.
        if (isWorking) {
            engine.startSynthesizer();
        }
    }

    @Override
    public void initSpeechParams() {
        engine().initSpeechParams();
    }

    @Override
    public void startSynthesizer() {
        engine().startSynthesizer();
    }

    @Override
    public void continueSycn() {
        engine().continueSycn();
    }

    @Override
    public void pauseSpeaking() {
        engine().pauseSpeaking();
    }

    @Override
    public void resumeSpeaking() {
        engine().resumeSpeaking();
    }

    @Override
    public void stopSpeaking() {
        engine().stopSpeaking();
    }

    @Override
    public void cancel() {
        engine().cancel();
    }

    @Override
    public String getFileName(int frame) {
        return engine().getFileName(frame);
    }

    @Override
    public String getSynthesizerFilePath() {
        return engine().getSynthesizerFilePath();
    }

    /**
     * 录音/合成的原始 PCM 文件
     */
    public String getRawPcmFilePath() {
        return AppPaths.getRawAudioPath() + ".pcm";
    }

    /**
     * 删除帧文件和整段文件（单人与多人两种前缀）
     */
    public void clearPcmFile() {
        for (String prefix : new String[]{AppPaths.getFilePrefix(), AppPaths.getTempDir() + "frame"}) {
            List<File> files = FileUtils.listFiles(prefix);
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * 保存合成结果：单人配音存为 base 目录下的 mp3 并指给 mTtsData；多人配音每个音色存为
     * AppPaths.getFilePrefix() + "." + 段序号 + ".mp3"。之后删除帧文件，并回调 onSynthesizeFile。
     */
    public void savePcmFileAndDeleteSrcFile() {
        WorkRecord data = mTtsData;
        String src = getSynthesizerFilePath();
        if (!FileUtils.exists(src) && FileUtils.exists(getFileName(0))) {
            src = getFileName(0);
        }
        if (data == null || !FileUtils.exists(src)) {
            Logger.d("savePcmFile: nothing to save");
            return;
        }
        int index = 0;
        String target;
        if (isMulti) {
            index = FileUtils.listFiles(AppPaths.getFilePrefix()).size();
            target = AppPaths.getFilePrefix() + "." + index + ".mp3";
        } else {
            data.fileTag = String.valueOf(System.currentTimeMillis());
            target = AppPaths.getBasePath() + "." + data.fileTag + "tts.mp3";
        }
        if (!FileUtils.copyFile(src, target)) {
            Logger.e("savePcmFile: copy failed " + target);
            return;
        }
        data.sourcePath = target;
        data.ttsPath = target;
        data.path = target;
        data.url = target;
        for (File file : FileUtils.listFiles(engine().getTmpPath())) {
            file.delete();
        }
        if (mSynthesizerManageListener != null) {
            try {
                mSynthesizerManageListener.onSynthesizeFile(data, index);
            } catch (IOException e) {
                Logger.e(e);
            }
        }
    }
}
