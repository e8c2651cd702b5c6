/*
 * Base of the synthesis engines. The app runs one synthesis at a time, so the run state that the
 * screens read through SynthesizerManage (working, complete, paused, canceled, progress, task id and
 * the task record) is kept in static fields shared by the manager and the engine it drives. Each
 * frame of a run is saved under getTmpPath() as "." + index + ".mp3", and the whole result as
 * ".synthesizer.mp3" beside them.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import android.content.Context;

import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;

import java.io.IOException;

/**
 * 合成器基类
 */
public abstract class BaseSynthesizer {

    /**
     * 合成回调
     */
    public interface SynthesizerManageListener {
        default void onSynthesizeStart() {
        }

        default void onSynthesizeBegin() {
        }

        /**
         * 已合成的百分比（0..100）
         */
        default void onSynthesizeBufferProgress(int progress) {
        }

        /**
         * 第一帧已合成，可以开始播放
         */
        default void onSynthesizePlaying() {
        }

        /**
         * 第 index 帧已合成，文件为 path
         */
        default void onSynthesizeFlameEnd(int index, String path) {
        }

        /**
         * 开始拼接整段音频
         */
        default void onSynthesizeCombine(int state) {
        }

        /**
         * 结束：0 为成功，其他为错误码
         */
        default void onSynthesizeEnd(int errorCode, String msg) {
        }

        default void onSynthesizeEnd2() {
        }

        default void onSynthesizeFailed(String code) {
        }

        default void onSynthesizeError(String message) {
        }

        default void onSynthesizePause() {
        }

        default void onSynthesizeResume() {
        }

        default void onSynthesizeRange(int start, int end) {
        }

        default void onSynthesizePlayProgress(int progress) {
        }

        /**
         * 合成结果已保存到 ttsData 的路径，index 为多人配音的段序号
         */
        default void onSynthesizeFile(WorkRecord ttsData, int index) throws IOException {
        }
    }

    /**
     * 每合成 continueSize 帧暂停一次，等待 continueSycn
     */
    public static int continueSize = 3;
    public static int continueNum = 0;

    public static volatile boolean isWorking = false;
    public static volatile boolean isComplete = false;
    public static volatile boolean isOver = false;
    public static volatile boolean isReset = false;
    public static volatile boolean isCanceled = false;
    public static boolean isContinue = false;
    public static boolean isOnlySync = false;
    public static boolean isMulti = false;
    public static volatile int mTotalBufferProgress = 0;
    public static String mTaskId = "";
    public static WorkRecord mTtsData;
    protected static SynthesizerManageListener mSynthesizerManageListener;

    protected Context mContext;
    protected String mText = "";
    protected Anchor mAnchor;
    protected int mFrame = 0;
    protected int mTotalFrames = 0;

    public BaseSynthesizer(Context context) {
        mContext = context;
    }

    public abstract void initSpeechParams();

    public abstract void startSynthesizer();

    public abstract void continueSycn();

    public abstract void pauseSpeaking();

    public abstract void resumeSpeaking();

    public abstract void stopSpeaking();

    public void setSynthesizerManageListener(SynthesizerManageListener listener) {
        mSynthesizerManageListener = listener;
    }

    /**
     * 合成下一帧；暂停中（isOver）或已取消时不动，等待 continueSycn
     */
    protected void continueSynthesizer() {
        if (isCanceled || isOver) {
            return;
        }
        continueNum++;
        startSynthesizer();
    }

    /**
     * 整段音频已就绪：进度 100，回调结束码 0
     */
    protected void end() {
        isWorking = false;
        isComplete = true;
        mTotalBufferProgress = 100;
        if (mSynthesizerManageListener != null) {
            mSynthesizerManageListener.onSynthesizeEnd(0, "");
        }
    }

    public void cancel() {
        isOver = false;
        isReset = false;
        isComplete = false;
        continueNum = 0;
        continueSize = 3;
    }

    /**
     * 合成用的文本：去掉首尾空白，trim 为 true 时把换行合成为一个空格
     */
    protected String getSynText(String text, boolean trim) {
        if (text == null) {
            return "";
        }
        String result = text.trim();
        if (trim) {
            result = result.replaceAll("[\\r\\n]+", " ");
        }
        return result;
    }

    /**
     * 帧文件的前缀：多人配音的帧写在临时目录，单人的写在 AppPaths.getFilePrefix()，边合成边播放
     */
    protected String getTmpPath() {
        return isMulti ? AppPaths.getTempDir() + "frame" : AppPaths.getFilePrefix();
    }

    public String getFileName(int frame) {
        return getTmpPath() + "." + frame + ".mp3";
    }

    public String getSynthesizerFilePath() {
        return getTmpPath() + ".synthesizer.mp3";
    }
}
