package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.green.model.v20180509.TextScanRequest;
import com.aliyuncs.http.FormatType;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.profile.DefaultProfile;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.UserPrefs;
import com.telnelia.cuxiaopeiyin.anchor.history.AccountManager;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.Callback.Listeners.SpeechController;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.widget.DelayTimeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import com.telnelia.cuxiaopeiyin.Callback.Listeners.DisplayUtils;
import com.telnelia.cuxiaopeiyin.Callback.Listeners.PatternUtils;
import com.telnelia.cuxiaopeiyin.Callback.Listeners.StorageUtils;
import com.telnelia.cuxiaopeiyin.Callback.Listeners.text.BlankChecker;

@Deprecated
public class MultiFragment extends Fragment
        implements MultiVoiceAdapter.OnVoiceItemListener,
        SpeechController.SynthesisCallback, BaseSynthesizer.SynthesizerManageListener,
        DelayTimeView.DelayListener {
    int speakerIndex;
    private String flaggedText;
    List<VoicePerson> voicePersons = new ArrayList<>();
    private boolean dialogShown = false;
    private DensityProvider currentTextInfo = null;
    private int delayMillis = 5000;
    int currentIndex = 0;
    int chunkIndex = 0;

    private void synthesize() {
        this.historyList.clear();
        this.speakerIndex = 0;
        this.mHandler.removeMessages(102);
        this.mHandler.removeMessages(103);
        this.mHandler.removeMessages(108);
        this.mHandler.removeMessages(107);
        for (int i = 0; i < this.voicePersons.size(); ++i) {
            this.speakerIndex += this.voicePersons.get(i).input.length();
        }
        if (this.speakerIndex == 0) {
            Toast.makeText(this.getContext(), "\u8bf7\u8f93\u5165\u5185\u5bb9", 0).show();
            return;
        }
        this.currentIndex = 0;
        this.chunkIndex = 0;
        this.trimSilence();
        SynthesizerManage.instance(this.getContext()).isMulti = true;
        SynthesizerManage.instance(this.getContext()).cancel();
        String input = "";
        for (int i = 0; i < this.voicePersons.size(); ++i) {
            if (BlankChecker.isBlank(this.voicePersons.get(i).input)) continue;
            ArrayList<String> timeList = new ArrayList<String>();
            input = this.voicePersons.get(i).input;
            Matcher m = PatternUtils.matcher(input);
            while (m.find()) {
                timeList.add(m.group(1));
            }
            // Strip the leading pause markers from the first non-blank input
            int i2 = 0;
            while (i2 < timeList.size()) {
                if (!input.startsWith("[" + (String)timeList.get(i2) + "\u79d2]")) break;
                input = input.substring(((String)timeList.get(i2)).length() + 3);
                ++i2;
            }
            break;
        }
        this.currentTextInfo.content = input;
        this.currentTextInfo.length = input.length();
        this.currentTextInfo.anchorName = this.voicePersons.get(0).name;
        SettingsStore.getInstance().setVoicePersonName(this.voicePersons.get(0).name);
        SettingsStore.getInstance().setVoicePersonId(this.voicePersons.get(0).id);
        if (!StorageUtils.isStorageReady()) {
            Toast.makeText(this.getContext(), "\u5b58\u50a8\u5361\u52a0\u8f7d\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5", 0).show();
            return;
        }
        if (StorageUtils.toMegabytes(StorageUtils.getAvailableBytes()) <= 0L) {
            Toast.makeText(this.getContext(), "\u5b58\u50a8\u5361\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5", 0).show();
            return;
        }
        // Texts over the length limit are charged unless the text info is exempt
        if (this.currentTextInfo.isVip || this.speakerIndex <= this.delayMillis || this.currentTextInfo.isMultiVoice) {
            this.playAll(this.currentTextInfo);
        } else {
            int[] price = AnchorManager.instance().getAnchorPriceById(this.currentTextInfo.anchorName, this.speakerIndex);
            if (this.dialogShown) {
                if (price != null) {
                    int requiredCoins = price[0];
                    if (AccountManager.instance(this.getContext()).getBalance() < requiredCoins) {
                        this.checkCoinsAndPlay(requiredCoins);
                    } else {
                        this.playAll(this.currentTextInfo);
                    }
                }
                return;
            }
            AlertDialog payDialog = new AlertDialog.Builder(this.getContext(), R.style.DialogStyle).create();
            payDialog.show();
            this.dialogShown = true;
            Window window = payDialog.getWindow();
            int[] screenSize = DisplayUtils.getScreenSize(this.getContext());
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = 17;
            lp.width = screenSize[0];
            lp.height = screenSize[1];
            window.setAttributes(lp);
            window.setContentView(R.layout.dialog_pay);
            TextView hintView = (TextView)window.findViewById(R.id.hint);
            hintView.setText(String.format(this.getString(R.string.pay_coins_total), price[0]));
            TextView contentView = (TextView)window.findViewById(R.id.content);
            contentView.setText("1.\u8d85\u8fc7" + this.delayMillis + "\u5b57\uff0c\u5408\u6210\u4fdd\u5b58\u540e\u81ea\u52a8\u6263\u8d39;\n2.\u4f4e\u4e8e" + this.delayMillis + "\u5b57\uff0c\u5408\u6210\u514d\u8d39\uff0c\u5bfc\u51famp3\u6587\u4ef6\u6536\u8d39\u3002");
            window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view2) {
                    payDialog.dismiss();
                }
            });
            window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view2) {
                    payDialog.dismiss();
                    int[] prices = price;
                    if (prices != null) {
                        int requiredCoins = prices[0];
                        if (AccountManager.instance(MultiFragment.this.getContext()).getBalance() < requiredCoins) {
                            MultiFragment.this.checkCoinsAndPlay(requiredCoins);
                        } else {
                            MultiFragment.this.playAll(MultiFragment.this.currentTextInfo);
                        }
                    }
                }
            });
        }
    }

    private int scanTextContent(String inputText) throws Exception {
        if (inputText.length() < UserPrefs.RemoteConfig.getInstance(this.getContext()).getMinLength()) {
            return 0;
        }
        if (!BlankChecker.isBlank(this.flaggedText) && inputText.contains(this.flaggedText)) {
            return 1;
        }
        // Each voice engine prefix has its own bit in the remote check flags
        int checkFlags = UserPrefs.RemoteConfig.getInstance(this.getContext()).getCheckFlags();
        String voicePersonId = SettingsStore.getInstance().getVoicePersonId();
        if (voicePersonId.contains("bd_")) {
            if ((checkFlags & 1) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("xzs_")) {
            if ((checkFlags & 4) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("al_")) {
            if ((checkFlags & 8) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("tx_")) {
            if ((checkFlags & 2) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("soft_")) {
            if ((checkFlags & 16) == 0) {
                return 0;
            }
        } else if (voicePersonId.contains("sbc_")) {
            if ((checkFlags & 32) == 0) {
                return 0;
            }
        } else {
            return 0;
        }
        String scanText = inputText.length() > 10000 ? inputText.substring(0, 8000) : inputText;
        DefaultProfile profile = DefaultProfile.getProfile("cn-shanghai", "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        DefaultProfile.addEndpoint("cn-shanghai", "cn-shanghai", "Green", "green.cn-shanghai.aliyuncs.com");
        IAcsClient client = new DefaultAcsClient(profile);
        TextScanRequest textScanRequest = new TextScanRequest();
        textScanRequest.setAcceptFormat(FormatType.JSON);
        textScanRequest.setHttpContentType(FormatType.JSON);
        textScanRequest.setMethod(MethodType.POST);
        textScanRequest.setEncoding("UTF-8");
        textScanRequest.setRegionId("cn-shanghai");
        ArrayList<LinkedHashMap<String, String>> tasks = new ArrayList<LinkedHashMap<String, String>>();
        LinkedHashMap<String, String> task = new LinkedHashMap<String, String>();
        task.put("dataId", UUID.randomUUID().toString());
        task.put("content", scanText.replaceAll("\\[0.5\u79d2]", "").replaceAll("\\[1\u79d2]", "").replaceAll("\\[", "").replaceAll("]", "").replaceAll("\n", "").replaceAll("\r", "").trim());
        tasks.add(task);
        JSONObject data = new JSONObject();
        data.put("scenes", Arrays.asList("antispam"));
        data.put("tasks", tasks);
        textScanRequest.setHttpContent(data.toJSONString().getBytes("UTF-8"), "UTF-8", FormatType.JSON);
        textScanRequest.setConnectTimeout(3000);
        textScanRequest.setReadTimeout(6000);
        try {
            HttpResponse httpResponse = client.doAction(textScanRequest);
            if (httpResponse.isSuccess()) {
                JSONObject scrResponse = JSON.parseObject(new String(httpResponse.getHttpContent(), "UTF-8"));
                if (200 == scrResponse.getInteger("code").intValue()) {
                    JSONArray taskResults = scrResponse.getJSONArray("data");
                    for (Object object : taskResults) {
                        JSONObject taskResult = (JSONObject)object;
                        if (200 == taskResult.getInteger("code").intValue()) {
                            JSONArray sceneResults = taskResult.getJSONArray("results");
                            for (Object object2 : sceneResults) {
                                JSONObject sceneResult = (JSONObject)object2;
                                String suggestion = sceneResult.getString("suggestion");
                                String label = sceneResult.getString("label");
                                String blockWords = UserPrefs.RemoteConfig.getInstance(this.getContext()).getBlockWords();
                                if (BlankChecker.isBlank(blockWords)) {
                                    return 0;
                                }
                                String[] blockWordList = blockWords.split("\\|");
                                if (!"block".equals(suggestion)) continue;
                                for (String blockWord : blockWordList) {
                                    if (!label.contains(blockWord)) continue;
                                    this.flaggedText = inputText;
                                    return 1;
                                }
                                return 0;
                            }
                        }
                    }
                    return 0;
                }
                return 0;
            }
            return 0;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        }
    }

}
