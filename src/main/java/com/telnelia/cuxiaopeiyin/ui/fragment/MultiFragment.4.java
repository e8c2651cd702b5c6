package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ScreenUtils;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.data.data.CoinManager;
import com.telnelia.cuxiaopeiyin.data.data.TextInfo;
import com.telnelia.cuxiaopeiyin.data.data.UserManager;
import com.telnelia.cuxiaopeiyin.dialog.CoinNotEnoughDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.ProgressDialog2;
import com.telnelia.cuxiaopeiyin.Callback.Callback.SpeechController;
import com.telnelia.cuxiaopeiyin.Callback.Callback.MultiVoiceController;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.TaskCenterActivity;
import com.telnelia.widget.DelayTimeView;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import com.telnelia.cuxiaopeiyin.Callback.Callback.PatternUtils;
import com.telnelia.cuxiaopeiyin.Callback.Callback.TextUtil;

/**
 * 多人配音
 */
@Deprecated
public class MultiFragment extends Fragment implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.SpeechListener, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {

    @BindView(R.id.play_btn)
    TextView mPlayBtn;

    private SpeechController callback;
    private MultiVoiceController delayHelper;

    private boolean isPaused = false;

    private boolean isSpeaking = false;

    private boolean dialogShown = false;

    private TextInfo currentTextInfo = null;

    float leadingPauseSec;

    float trailingPauseSec;

    int leadingIndex = -1;

    int endIndex = -1;

    List<VoicePerson> voicePersons = new ArrayList<>();

    /**
     * 获得保存合成语音的完整路径
     */
    private String getSegmentPath(int position){
        // One file per segment position: position 2 gives the prefix followed by ".2.mp3".
        return FileUtils.getPathPrefix() + "." + position + ".mp3";
    }

    private void selectSegment(int position, String text) {
        currentTextInfo.name = voicePersons.get(position).name;
        SettingsStore.getInstance().setVoicePersonName(voicePersons.get(position).name);
        SettingsStore.getInstance().setVoicePersonId(voicePersons.get(position).id);
        // The emotion flag is only ever turned on here, never off. Emotion and degree are still
        // written for every segment.
        if (!TextUtil.Strings.isEmpty(voicePersons.get(position).emotion)){
            SettingsStore.getInstance().setIsVoiceEmotion(true);
        }
        SettingsStore.getInstance().setVoiceEmotion(voicePersons.get(position).emotion);
        SettingsStore.getInstance().setVoiceDegree(voicePersons.get(position).degree);
        speakInput(text);
        synthesizeInBackground(text, position);
    }

    /**
     * 统计第一句有内容的文本开头、最后一句有内容的文本结尾的停顿标记（形如 [1.5秒]）的总秒数，
     * 并记下这两句的位置
     */
    private void measureEdgePauses() {
        int i = 0;
        while (i < voicePersons.size()) {
            if (TextUtil.Strings.isEmpty(voicePersons.get(i).input)) {
                i++;
                continue;
            }
            List<String> pauses = new ArrayList<>();
            String input = voicePersons.get(i).input;
            Matcher matcher = PatternUtils.matchPauses(input);
            while (matcher.find()) {
                pauses.add(matcher.group(1));
            }
            leadingPauseSec = 0.0f;
            leadingIndex = i;
            // Strips leading markers in match order and stops at the first one that is not at the
            // start. The 3 covers "[" plus "秒]": "[1.5秒][2秒]Hi" drops 6 then 4 characters and
            // gives 3.5 seconds.
            for (int j = 0; j < pauses.size() && input.startsWith("[" + pauses.get(j) + "秒]"); j++) {
                input = input.substring(pauses.get(j).length() + 3);
                leadingPauseSec += Float.parseFloat(pauses.get(j));
            }
            break;
        }
        int last = voicePersons.size() - 1;
        while (last > -1) {
            if (TextUtil.Strings.isEmpty(voicePersons.get(last).input)) {
                last--;
                continue;
            }
            List<String> pauses = new ArrayList<>();
            String input = voicePersons.get(last).input;
            Matcher matcher = PatternUtils.matchPauses(input);
            while (matcher.find()) {
                pauses.add(matcher.group(1));
            }
            trailingPauseSec = 0.0f;
            endIndex = last;
            // Walks matches from the last one backwards while each is at the end: "Hi[0.5秒]" gives
            // 0.5 seconds. If only one input is non-empty, the same input sets both the leading
            // and trailing totals.
            for (int j = pauses.size() - 1; j > -1 && input.endsWith("[" + pauses.get(j) + "秒]"); j--) {
                input = input.substring(0, input.length() - pauses.get(j).length() - 3);
                trailingPauseSec += Float.parseFloat(pauses.get(j));
            }
            break;
        }
    }

    /**
     * 获取当前语速
     */
    private String getSpeedText() {
        int speedValue = Integer.parseInt(SettingsStore.getInstance().getVoiceSpeed());
        if (50 == speedValue){
            return getString(R.string.read_speed);
        }else {
            DecimalFormat df = new DecimalFormat("0.00");
            // Maps the stored value linearly around the default of 50: 0 gives "0.60X", 100 gives
            // "1.40X", and 50 would be 1.00. The value must parse as an int.
            float speedF = 0.6f + (float) speedValue / 125f;
            return df.format(speedF) + "X";
        }
    }

    /**
     * 判断用户金币是否足够，不够时提示去赚取、充值或登陆
     *
     * @param coinsToDeduct 需要的金币数
     */
    private void checkCoinsAndPlay(int coinsToDeduct) {
        // Only a shortfall leads to a prompt. With enough coins the method returns without doing
        // anything.
        if (CoinManager.getInstance(getActivity()).getCoinNum() < coinsToDeduct) {
            if (UserManager.getInstance(getActivity()).isLoggedIn()){
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("").setMessage("").create();
                dialog.setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_get_coins, null));
                // The dialog is shown before its window is resized and given the custom layout.
                // The buttons are then looked up in that replaced content.
                dialog.show();
                dialog.getWindow().setLayout((int)(ScreenUtils.getWidth(getActivity()) * 1.0), WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setContentView(R.layout.dialog_get_coins);
                ImageButton cancelBtn = (ImageButton) dialog.getWindow().findViewById(R.id.cancelBtn);
                Button goChargeBtn = (Button) dialog.getWindow().findViewById(R.id.goChargeBtn);
                Button goEarnBtn = (Button) dialog.getWindow().findViewById(R.id.goEarnBtn);
                goEarnBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), TaskCenterActivity.class);
                        startActivity(intent);
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                goChargeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ChargeActivity.class);
                        intent.putExtra("index", 1);
                        startActivity(intent);
                    }
                });
            }else {
                CoinNotEnoughDialog dialog = new CoinNotEnoughDialog(getActivity(), getActivity().getString(R.string.coin_not_enough),
                        "请登陆后购买金币", "登陆", "取消");
                dialog.setConfirmDialogListener(new CoinNotEnoughDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Login is checked again on confirm because it may have changed while the
                        // dialog was open.
                        if (UserManager.getInstance(getActivity()).isLoggedIn()){
                            Intent intent = new Intent(getActivity(), ChargeActivity.class);
                            intent.putExtra("index", 1);
                            startActivity(intent);
                        }else {
                            CommonUtils.showLogin(getActivity());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }

        }
    }

    /**
     * 开始合成文本
     */
    private void startSynthesis(TextInfo textInfo) {
        if (historyList.size() == 0) {
            showProgressDialog();
        }
        //开始合成
        SynthesizerManage.instance(getActivity()).setSynthesizerManageListener(this);
        SynthesizerManage.instance(getActivity()).isMulti = true;
        SynthesizerManage.instance(getActivity()).start(textInfo);
    }

    /**
     * 更新试听按钮的文字
     * 点击暂停和点击试听
     * @param isSpeaking
     */
    private void updatePlayButton(final boolean isSpeaking) {
        // Runs on the UI thread so synthesis callbacks on other threads can safely update the
        // button.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isSpeaking) {
                    mPlayBtn.setText("点击试听");
                } else {
                    mPlayBtn.setText("点击暂停");
                }
            }
        });
    }
    /**
     * 停止合成与试听，恢复试听按钮
     */
    private void stopPlayback() {
        SynthesizerManage.instance(getActivity()).cancel();
        // Drops queued handler messages so no pending delayed step fires after the stop.
        mHandler.removeMessages(102);
        mHandler.removeMessages(103);
        mHandler.removeMessages(108);
        mHandler.removeMessages(107);
        isSpeaking = false;
        callback.resetFeedBack();
        if (null!= delayHelper)  delayHelper.clearMultiVoiceList();
        mPlayBtn.setText(R.string.click_play);
    }
    private void playAll(final TextInfo textInfo) {
        isPaused = true;
        // Any current playback feedback and queued multi-voice entries are cleared before a new
        // run begins.
        if (isSpeaking) {
            isSpeaking = false;
            callback.resetFeedBack();
            if (null != delayHelper) delayHelper.clearMultiVoiceList();
        }
        // Resets the shared synthesizer's buffer progress and working flag, since its singleton
        // state carries over between runs.
        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getActivity()).isWorking = false;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The content scan runs off the UI thread. A result of 0 starts synthesis;
                        // any other result shows the sensitivity reminder on the UI thread
                        // instead.
                        int identifier = MultiFragment.this.scanTextContent(textInfo.textContent);
                        if (0 == identifier) {
                            startSynthesis(textInfo);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialog.show(getActivity(), new ProgressDialog2.ProgressDialogListener() {
                                        @Override
                                        public void onConfirm() {

                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    }, getString(R.string.sensitivity_remind));
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }
}
