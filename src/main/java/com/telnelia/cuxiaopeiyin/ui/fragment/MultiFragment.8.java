package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.anchor.media.MediaFiles;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileCopyUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.widget.DelayTimeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import util.core.core.PatternUtils;
import util.core.core.StorageUtils;
import util.core.core.TimeUtils;
import util.core.core.text.TextChecks;

@Deprecated
public class MultiFragment extends Fragment implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.DownloadCallback, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {
    List<VoicePerson> voicePersons = new ArrayList<>();

    /**
     * 是否在合成中
     */
    private boolean isSpeaking = false;
    private DensityProvider currentTextInfo = null;
    ControlQueue controlQueue;
    int endIndex = -1;

    String defaultValue = "0";


    private int errorCode = 0;

    @Override
    public void onSynthesizeFile(DensityProvider ttsData, int index) throws IOException {
        if (defaultValue.equals("2")) {

            // Add before the size check. historyList.size() is both the count of finished pieces
            // and the index of the next voice to synthesize.
            historyList.add(ttsData);
            if (historyList.size() < voicePersons.size()) {//该音色还有字没合成
                DensityProvider mTtsData1 = new DensityProvider();

                // endIndex starts at -1, and historyList.size() is at least 1 here, so this branch
                // only runs once endIndex is set.
                if (historyList.size() == endIndex) {//该音色没有字了，下一个音色开始继续
                    String text;
                    if (!TextChecks.isEmptyText(voicePersons.get(endIndex).input)) {
                        List<String> mStrings = new ArrayList<>();
                        text = voicePersons.get(endIndex).input;
                        Matcher matcher = PatternUtils.matcher(text);
                        while (matcher.find()) {
                            mStrings.add(matcher.group(1));
                        }
                        // 去掉末尾的 "[N秒]" 停顿标记
                        for (int i = mStrings.size() - 1; i > -1 && text.endsWith("[" + mStrings.get(i) + "秒]"); i--) {
                            // Cuts one trailing marker per step. For "你好[2秒]" with group "2", 1 +
                            // 3 = 4 characters go, leaving "你好". The loop stops at the first match
                            // that is not at the end.
                            text = text.substring(0, text.length() - mStrings.get(i).length() - 3);
                        }
                    } else {
                        // Empty or missing input becomes "", so textLength below is 0 and not a
                        // failure.
                        text = "";
                    }
                    mTtsData1.text = text;
                } else {//没到代表还有字没合成，下一个
                    mTtsData1.text = voicePersons.get(historyList.size()).input;

                }
                mTtsData1.textLength = mTtsData1.text.length();
                mTtsData1.personName = voicePersons.get(historyList.size()).name;

                SynthesizerManage.instance(getContext()).isMulti = true;
                // The settings are rewritten for each voice, so they follow the voice at index
                // historyList.size().
                SettingsStore.getInstance().setVoicePersonName(voicePersons.get(historyList.size()).name);
                SettingsStore.getInstance().setVoicePersonId(voicePersons.get(historyList.size()).id);
                if (!TextChecks.isEmptyText(voicePersons.get(historyList.size()).emotion)) {
                    SettingsStore.getInstance().setIsVoiceEmotion(true);
                }
                SettingsStore.getInstance().setVoiceEmotion(voicePersons.get(historyList.size()).emotion);

                SettingsStore.getInstance().setVoiceDegree(voicePersons.get(historyList.size()).degree);
                // If a storage check fails, playAll is not called and no later piece is started
                // from here.
                if (!StorageUtils.isSdCardReady()) {
                    Toast.makeText(getContext(), "存储卡加载异常，请检查后重试", Toast.LENGTH_SHORT).show();
                } else if (StorageUtils.getAvailableBytes(StorageUtils.getSdCardPath()) <= 0) {
                    Toast.makeText(getContext(), "存储卡空间不足，请检查后重试", Toast.LENGTH_SHORT).show();
                } else {
                    playAll(mTtsData1);
                }
            } else {
                currentTextInfo.fileTag = TimeUtils.getTimestamp();

                String outName = String.format("%s%sraw.mp3", AppPaths.getBasePath(), currentTextInfo.fileTag);
                List<File> srcList = FileUtils.listFiles(AppPaths.getFilePrefix());
                ArrayList<String> inputNames = new ArrayList<>();//输入文件路径
                // Names come from the file count, not the listing. With 3 files this gives
                // prefix.0.mp3, prefix.1.mp3 and prefix.2.mp3, in index order.
                for (int i = 0; i < srcList.size(); i++) {
                    inputNames.add(AppPaths.getFilePrefix() + "." + i + ".mp3");
                }

                MediaFiles.downloadFiles(inputNames, outName, null);
                MediaFiles.downloadFile(outName, AppPaths.getBasePath() + "temp.mp3", null);

                FileCopyUtils.copy(AppPaths.getBasePath() + "temp.mp3", AppPaths.getBasePath() + currentTextInfo.fileTag + ".mykj");
                // temp.mp3 is removed after the copy, so ttsPath points only to the .mykj file.
                FileUtils.delete(AppPaths.getBasePath() + "temp.mp3");
                currentTextInfo.ttsPath = AppPaths.getBasePath() + currentTextInfo.fileTag + ".mykj";
                SynthesizerManage.instance(getContext()).mTtsData = currentTextInfo;
                openSettings();


            }
        } else {
            /*
             * 跳过空字符串
             */
            if ("1".equals(defaultValue)) {
                if (!controlQueue.QueueEmpty()) {

                    isSpeaking = false;
                    SynthesizerManage.instance(getContext()).pauseSpeaking();
                    // j only bounds the loop. Each pass works on the current queue head.
                    for (int j = (int) controlQueue.QueuePeek(); j < voicePersons.size(); j++) {
                        int numk = (int) controlQueue.QueuePeek();
                        if (TextChecks.isEmptyText(voicePersons.get(numk).input)) {
                            controlQueue.deQueue();
                            int lastIndex = voicePersons.size() - 1;
                        } else {
                            controlQueue.deQueue();
                            Message message = new Message();
                            message.obj = numk;
                            message.what = 106;
                            // Sends at most one message per callback, for the first queued index
                            // with non-empty input.
                            mHandler.sendMessage(message);
                            return;
                        }
                    }
                }
            }

        }

    }

    @Override
    public void onSynthesizeFlameEnd(int errorCode, String time) {
        // Only the most recent error code is kept.
        this.errorCode = errorCode;
    }

}
