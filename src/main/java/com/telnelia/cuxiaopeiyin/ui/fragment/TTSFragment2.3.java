/*
 * Drives a text-to-speech screen. The typed text is checked and passed to a synthesizer on a
 * background thread, which writes numbered mp3 segments that are played in order as they become
 * ready. anchorId tracks the segment being played and bufferCount the segments written. Playback
 * moves on only while the next file exists and bufferCount is ahead of anchorId, and it reports
 * the end through uiHandler once synthesis progress reaches 100. Editing the text resets the
 * synthesizer, trims the input to the length limit and refreshes the counter, while coin,
 * membership and permission prompts lead to the charge, login or settings screens.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.common.AppUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtil;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.core.base.Notifier;
import com.telnelia.cuxiaopeiyin.core.callback.StateCallback;
import com.telnelia.cuxiaopeiyin.dialog.ChargeCoinDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog2;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.widget.DelayTimeView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import java.text.DecimalFormat;
import java.util.List;
import toolkit.common.util.SharedPrefs;
import toolkit.common.util.ToastUtils;
import toolkit.common.util.text.StringUtils;
import toolkit.log.core.Logger;

public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener, Notifier.Listener, DelayTimeView.TimeListener, StateCallback {

    @BindView
    LinearLayout mRoot;
    @BindView
    EditText mEditText;
    @BindView
    TextView mSizeTv;

    private boolean isPlaying;
    private TextWatcher textWatcher;
    /**
     * Upper bound on input characters, enforced by the text watcher and shown in the counter as
     * "n/5000".
     */
    private int maxTextLength = 5000;

    /**
     * Cleared at the start of every prepareSynthesis call.
     */
    private boolean isCancelled = false;
    private boolean isAudioPlaying = false;

    /**
     * Compared with the current input on every edit; while it is null, empty or different, each
     * change resets the synthesizer.
     */
    private String lastInputText = null;

    /**
     * When non-null, dismissed as soon as a segment with data starts playing.
     */
    LoadingDialog2 loadingDialog;

    /**
     * Index of the segment currently being played; it only moves forward, one step per advance in
     * playAudioSegment.
     */
    private int anchorId = 0;
    /**
     * Count of segments buffered so far; playback may advance to anchorId + 1 only while this is
     * greater than anchorId.
     */
    private int bufferCount = 0;

    private void requestStoragePermission() {
        XXPermissions permissionRequest = XXPermissions.with(getHostContext());
        // Asks for all-files access through XXPermissions, with PermissionInterceptor placed in
        // front of the system request.
        permissionRequest.permission("android.permission.MANAGE_EXTERNAL_STORAGE");
        permissionRequest.interceptor(new PermissionInterceptor());
        permissionRequest.request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean allGranted) {
                MyApplication.getInstance().openSettings();
            }

            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                // Delegates to the interface default first, then adds the handling below.
                OnPermissionCallback.super.onDenied(permissions, doNotAskAgain);
                if (doNotAskAgain) {
                    // A stored flag separates the first permanent denial, which only records the
                    // flag, from later ones, which also show the storage toast.
                    boolean isFirst = (Boolean) SharedPrefs.get(getHostContext(), "permanently_deny_storage_permission_first_time", Boolean.FALSE);
                    if (isFirst){
                        AppUtils.showToast(getHostContext(),"存储权限");
                    } else {
                        SharedPrefs.put(getHostContext(), "permanently_deny_storage_permission_first_time", Boolean.TRUE);
                    }
                }
                // Shown on every denial, whether or not it is permanent.
                ToastUtils.show(getHostContext(), "您拒绝了文件存储权限，请设置中手动打开");
            }
        });
    }

    private String getSpeedText() {
        String speedText;
        // Parses the stored speed string, so a non-numeric value throws NumberFormatException
        // here.
        int speed = Integer.parseInt(AppConfig.getInstance().getSpeed());
        // The value 50 uses the default label; the formula below would give 0.6 + 50/125 = 1.00X
        // for it anyway.
        if (50 == speed) {
            speedText = getResString(R.string.read_speed);
        } else {
            DecimalFormat fmt = new DecimalFormat("0.00");
            float speed2 = (float) speed;
            // Maps the setting linearly to a multiplier, e.g. 100 gives 0.6 + 0.8 = "1.40X" and 0
            // gives "0.60X".
            speedText = fmt.format(0.6f + (speed2 / 125.0f)) + "X";
        }
        return speedText;
    }

    private void prepareSynthesis() {
        // The loading dialog is shown on the calling thread before the work moves to a background
        // thread.
        showLoading(getHostActivity());
        isCancelled = false;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // TTS开始启动之前，验证文本内容是否通过
                        if (convertText(mEditText.getText().toString()) == 0) {
                            uiHandler.sendEmptyMessage(106);

                            // 如果当前不是完成语音合成，则删除上一次最后一个缓存文件
                            if (!SynthesizerManage.instance(getHostActivity()).isComplete) {
                                // Removes the segment just past the last buffered one, so a
                                // partial file from an unfinished run is not later taken as ready.
                                FileUtils.deleteFile(getAudioFilePath(bufferCount + 1));
                            }
                            startSynthesis(true);
                        } else {
                            // Dialogs must be shown on the UI thread, so the rejection prompt is
                            // posted back to it; both callbacks do nothing.
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialog2.show(getHostActivity(), new LoadingDialog.Callback() {
                                        @Override
                                        public void onConfirm() {
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    }, getResString(R.string.sensitivity_remind));
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getAudioFilePath(int bufferCount) {
        // Builds a hidden-style name from the segment index, e.g. index 3 gives the audio
        // directory followed by ".3.mp3"; writer and player must use the same scheme.
        final String tempPath = FileUtil.getAudioDir() + "." + bufferCount + ".mp3";
        return tempPath;
    }

    private void showVipLimitDialog(int coin) {
        // Does nothing when the balance already covers the cost.
        if (CoinAccount.getInstance(getHostActivity()).getBalance() < coin) {
            if (UserInfo.getInstance().isMember()) {
                // 币不足
                ChargeCoinDialog dialog = new ChargeCoinDialog(getHostActivity());
                dialog.setType(ChargeCoinDialog.TYPE_CHARGE);
                dialog.setCoinCost(coin);
                dialog.show();
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog(getHostActivity(), "温馨提示", "请登陆且开通会员后使用", "确定", "取消");
                confirmDialog.setListener(new ConfirmDialog.ConfirmAdapter() {
                    @Override
                    public void onConfirm() {
                        // Membership is checked again at click time, so a user who became a member
                        // while the dialog was open goes to the charge screen instead of login.
                        if (UserInfo.getInstance().isMember()) {
                            Intent intent = new Intent(getHostActivity(), ChargeActivity.class);
                            intent.putExtra("index", 0);
                            getHostActivity().startActivity(intent);
                        } else {
                            AppUtils.startLogin(getHostActivity());
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                confirmDialog.show();
            }
        }
    }

    private void addTextWatcher() {
        // The null check keeps a second call from attaching a duplicate watcher.
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String input = mEditText.getText().toString();
                    if (TextUtils.isEmpty(lastInputText) || !lastInputText.equals(input)) {
                        Logger.log("clearCache()");
                        // Any real change to the text makes the buffered audio stale, so the
                        // synthesizer is reset.
                        resetSynthesizer();
                    }
                    if (input.length() > maxTextLength) {
                        input = input.substring(0, maxTextLength);
                        // setText fires this callback again with exactly maxTextLength characters,
                        // so the nested call does not truncate a second time.
                        mEditText.setText(input);
                        ConfirmDialog2.show(getHostActivity(), null, "最多支持" + maxTextLength + "字，您输入的字数超过最大字数，已经为您截断");
                    }
                    // Updates the counter, e.g. "120/5000".
                    mSizeTv.setText(input.length() + "/" + maxTextLength);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            mEditText.addTextChangedListener(textWatcher);
        }
    }

    private void restoreCachedText2() {
        // Restores text saved under the "cache" key; an invalid value leaves the field unchanged.
        String text = (String) SharedPrefs.get(getHostActivity(), "cache", "");
        if (StringUtils.isValid(text)) {
            mEditText.setText(text);
        }
        int position = mEditText.getText().toString().length();
        if (position < 0) {
            position = 0;
        }
        // Places the cursor at the end of the restored text.
        mEditText.setSelection(position);
    }

    private void playAudioSegment(String url) {
        long length = FileUtils.getFileLength(getHostActivity(), url);
        // A zero-length file is a segment that has no data yet or is being skipped, so playback
        // tries to move on without playing it.
        if (length == 0) {
            //长度为0，播放校验
            String nextAudioUrl = getAudioFilePath(anchorId + 1);
            if (FileUtils.exists(nextAudioUrl) && bufferCount > anchorId) {
                //当前播放的片段下一个文件缓存完成，并且当前缓存段落总数大于锚点段落Id
                if ((anchorId - 1) % BaseSynthesizer.continueSize == 0) {
                    SynthesizerManage.instance(getHostActivity()).continueSycn();
                }
                anchorId++;
                url = getAudioFilePath(anchorId);
                // Recurses to the next segment; a run of empty files is skipped one call per file.
                playAudioSegment(url);
            } else {
                // End is reported only when synthesis is at 100 and the last buffered segment has
                // been reached; otherwise nothing is done here and playback stalls on this
                // segment.
                if (SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress == 100 && bufferCount == anchorId) {
                    //和校验：
                    //1，合成是否完成
                    //2，当前播放片段是总体的最后一个片段
                    Message message = new Message();
                    message.obj = true;
                    message.what = 105;
                    uiHandler.sendMessage(message);
                }
            }
        } else {
//            播放开始
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                // Keep-screen-on is cleared only when a loading dialog exists.
                mRoot.setKeepScreenOn(false);
            }
            CommonUtils.play(url, new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Set only once the player is prepared, not when playback is requested.
                    isAudioPlaying = true;
                    mp.start();
                }
            }, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    String nextAudioUrl = getAudioFilePath(anchorId + 1);
                    // Uses the same advance rule as the zero-length branch.
                    if (FileUtils.exists(nextAudioUrl) && bufferCount > anchorId) {
                        //当前播放的片段下一个文件缓存完成，并且当前缓存段落总数大于锚点段落Id
                        if ((anchorId - 1) % BaseSynthesizer.continueSize == 0) {
                            SynthesizerManage.instance(getHostActivity()).continueSycn();
                        }
                        anchorId++;
                        nextAudioUrl = getAudioFilePath(anchorId);
                        playAudioSegment(nextAudioUrl);
                    } else {
                        if (SynthesizerManage.instance(getHostActivity()).mTotalBufferProgress == 100 && bufferCount == anchorId) {
                            //和校验：
                            //1，合成是否完成
                            //2，当前播放片段是总体的最后一个片段
//                            播放结束
                            Message message = new Message();
                            message.obj = true;
                            message.what = 105;
                            uiHandler.sendMessage(message);
                        } else {
                            //播放未完
                            isAudioPlaying = false;
                            Message message = new Message();
                            message.what = 106;
                            message.obj = "正在合成...";
                            uiHandler.sendMessage(message);
                        }
                    }
                }
            });
        }
    }
}
