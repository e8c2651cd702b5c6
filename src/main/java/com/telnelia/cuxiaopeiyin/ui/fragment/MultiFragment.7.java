package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.CouponSelection;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.dialog.ProgressDialog2;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.widget.DelayTimeView;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import editor.text.cursor.TextCursor;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class MultiFragment extends Fragment implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.SynthesizerListener, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {
    private static final int MSG_POLLING_TO_TTS_TEXT = 102;
    private ProgressDialog2 dialog;
    private boolean isPaused = false;
    private boolean isSpeaking = false;
    private boolean counting = false;
    private boolean dialogShown = false;
    int pageIndex = -1;
    boolean anchorOpened = false;
    MultiVoiceAdapter adapter;
    int currentIndex3 = -1;
    List<VoicePerson> voicePersons = new ArrayList<>();

    @BindView(R.id.speed_tv)
    TextView mSpeedTv;



    /**
     * Handles "refresh" bus events on the main thread, dispatching on event.type. Unknown types
     * are ignored.
     */
    @Subscribe(tags = @Tag("refresh"), thread = EventThread.MAIN_THREAD)
    public void onRefresh(CouponSelection event) {
        String type = event.type;
        switch (type) {
            case "anchor2":
                // When anchorOpened is set, a new voice is appended. Otherwise the entry at
                // currentIndex3 is overwritten, so currentIndex3 must be a valid index, not its
                // initial -1.
                if (anchorOpened){
                    // 新增主播
                    VoicePerson voicePerson = new VoicePerson();
                    voicePerson.name = SettingsStore.getInstance().getVoicePersonName();
                    voicePerson.id = SettingsStore.getInstance().getVoicePersonId();
                    voicePerson.icon = SettingsStore.getInstance().getVoicePersonIcon();
                    voicePersons.add(voicePerson);
                    adapter.setVoices(voicePersons);
                    adapter.notifyDataSetChanged();
                }else {
                    //当前主播item
                    voicePersons.get(currentIndex3).name = SettingsStore.getInstance().getVoicePersonName();
                    voicePersons.get(currentIndex3).id = SettingsStore.getInstance().getVoicePersonId();
                    voicePersons.get(currentIndex3).icon = SettingsStore.getInstance().getVoicePersonIcon();
                    adapter.setVoices(voicePersons);
                    adapter.notifyDataSetChanged();
                }

                break;
            case "speed":
                mSpeedTv.setText(getSpeedText());
                break;
            case "music":
                String musicName = SettingsStore.getInstance().getBackgroundMusicName();
                updateMusicName(musicName);
                loadVoiceList();
                break;
            case "txtInput2":
                List<VoicePerson> voices = SettingsStore.getInstance().getMultiVoiceList();
                // The stored list replaces voicePersons, so later index lookups use the new list.
                voicePersons = voices;
                adapter.setVoices(voices);
                adapter.notifyDataSetChanged();
                String input = SettingsStore.getInstance().getBackgroundMusicName();
                updateMusicName(input);
                loadVoiceList();
                break;
            case "save_file":
                TextCursor.insertAtCursor("clearCache()");
                resetState();
                break;
            case "stop_sysc_index":
                // Only index 0 stops playback and resets.
                if (event.getIndex()==0){
                    stopPlayback();
                    TextCursor.insertAtCursor("clearCache()");
                    resetState();
                }
                break;
            default:
                break;
        }
    }

    // 待合成文本总长度
    int speakerIndex;
    // 合成进度百分比
    int chunkIndex = 0;
    // 已完成合成的文本长度
    int completedCount;
    /**
     * 合成缓冲进度回调
     */
    @Override
    public void onSynthesizeBufferProgress(int bufferPercentage) {
        // The dialog and counters are changed only on the UI thread, whatever thread delivers this
        // callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialog) {
                    if (currentIndex < historyList.size()) {
                        completedCount+=voicePersons.get(currentIndex).input.length();
                        // speakerIndex is the denominator of the percentage. For example,
                        // completedCount 30 and speakerIndex 120 give 30 / 120 * 100 = 25.
                        chunkIndex = (int) (completedCount * 1f/ speakerIndex * 1f* 100f);
                        currentIndex++;
                    }else {
                        // This adds the buffered share of the current item's input. Integer
                        // division happens before the float math, so with completedCount 30, a
                        // 40-char input at 50% and speakerIndex 120 the result is (30 + 20) / 120
                        // * 100 = 41.
                        chunkIndex = (int) ((completedCount + (voicePersons.get(currentIndex).input.length() * bufferPercentage / 100 )* 1f)/ speakerIndex * 1f* 100f);
                    }
                    dialog.setProgress(100,chunkIndex);
                }
            }
        });
        // isSpeaking is set before the message is posted, so repeated buffer callbacks post the
        // polling message only once until isSpeaking is cleared.
        if (!isSpeaking && !isPaused && !getActivity().isFinishing()) {
            isSpeaking = true;
            if (counting) {
                // pageIndex advances only while counting is on.
                pageIndex++;
            }
            mHandler.sendEmptyMessage(MSG_POLLING_TO_TTS_TEXT);
        }
    }

    int currentIndex = 0;

    @Override
    public void onSynthesizeEnd(int what, String s) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any nonzero code is treated as a failure. Clearing isSpeaking lets a later
                    // buffer callback start polling again.
                    if (what != 0) {
                        isSpeaking = false;
                        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                                .setTitle(null).setMessage("合成异常，请检查网络后或者切换其他发言人后重试！")
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onSynthesizePause();
                                        SynthesizerManage.instance(getActivity()).cancel();
                                    }
                                }).show();
                        // Returning here skips the completion steps below for a failed synthesis.
                        return;
                    }
                    if (what == 0) {
                        //合成完成100
                        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 100;
                        SynthesizerManage.instance(getActivity()).savePcmFileAndDeleteSrcFile();//保存pcm文件并删除原始的pcm文件

                        // The dialog closes only once historyList has one entry per voice.
                        if (historyList.size() == voicePersons.size()) {
                            if (null != dialog) {
                                dialog.dismiss();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * On failure the dialog is closed before the synthesizer is reset.
     */
    @Override
    public void onSynthesizeFailed(String errorStr) {
        if (null != dialog) {
            dialog.dismiss();
        }
        resetSynthesizer();
    }
}
