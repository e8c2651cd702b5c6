/*
 * Fragment that drives text-to-speech: it plays synthesized audio segments in order as the
 * synthesizer reports them, reacts to synthesis end or failure with dialogs and a reset, and
 * handles button clicks. Those clicks edit the text, open related screens, or start synthesis or
 * playback once login, membership and storage-permission checks pass. The callbacks share the
 * flags isCancelled and isAudioPlaying and the counters anchorId and bufferCount. Segment
 * callbacks feed onSynthesizeFlameEnd, which starts the next file only while no playback is
 * running; onSynthesizePlaying marks playback as started and posts message 102 once.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppUtils;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.auth.AuthHelper;
import com.telnelia.cuxiaopeiyin.api.callback.DialogResultCallback;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.account.LoginManager2;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog2;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog2;
import com.telnelia.cuxiaopeiyin.api.user.SongInfo;
import com.telnelia.cuxiaopeiyin.media.listener.MediaEventListener;
import com.telnelia.cuxiaopeiyin.media.player.AudioPlayer;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.cuxiaopeiyin.ui.tts.PolyphonicActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.RecordSamplesActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SeleteMusicActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SingleSyncActivity;
import com.telnelia.cuxiaopeiyin.ui.tts.SpeedActivity;
import com.telnelia.cuxiaopeiyin.ui.usercenter.ChargeActivity;
import com.telnelia.widget.DelayTimeView;
import com.hjq.permissions.XXPermissions;
import java.util.ArrayList;
import java.util.List;
import toolkit.logging.core.LogUtil;
import toolkit.util.helper.PreferenceUtils;
import toolkit.util.helper.text.TextUtil;

/**
 * One object receives synthesizer, player, delay-view and media callbacks, so all of them read and
 * write the same fields below.
 */
public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener, AudioPlayer.Listener, DelayTimeView.OnItemClickListener, MediaEventListener {


    /**
     * Source text: sent as the "input" extra to other screens, changed by the insert button and
     * emptied by the delete confirmation.
     */
    @BindView
    EditText mEditText;

    /**
     * Null-checked before every use because it may never have been created when a callback
     * arrives.
     */
    private LoadingDialog progressDialog;

    private boolean isPlaying;
    /**
     * Hidden on playing, success or error end; the failure path calls dismiss instead.
     */
    LoadingDialog2 loadingDialog;

    /**
     * Only the music button sets this here; once true it stops further segment playback and makes
     * a successful end call openSettings.
     */
    private boolean isCancelled = false;
    /**
     * Guard so only one playback start is posted; cleared again on an error end so a later
     * onSynthesizePlaying can start playback.
     */
    private boolean isAudioPlaying = false;
    /**
     * Passed as the "data" extra to SingleSyncActivity and may still be null at that point.
     */
    private SongInfo currentTask = null;

    /**
     * Posts its handling to the UI thread; before that it returns early if the activity is gone or
     * finishing, or if the shared synthesizer was canceled, so no dialog appears for a dropped
     * job.
     */
    @Override
    public void onSynthesizeEnd(int errorCode, String msg) {
        LogUtil.log("errorCode = " + errorCode + ";" + "msg=" + msg);

        if (TTSFragment2.this.getActivity() == null || TTSFragment2.this.getActivity().isFinishing()) {
            return;
        }
        if (SynthesizerManage.instance(TTSFragment2.this.getActivity()).isCanceled) {
            return;
        }
        TTSFragment2.this.getActivity().runOnUiThread(new Runnable() {
            // Only result 1 opens ChargeActivity; any other value leaves the prompt closed and
            // does nothing.
            private void openCharge(int which) {
                if (which == 1) {
                    Intent intent = new Intent();
                    intent.setClass(TTSFragment2.this.requireActivity(), ChargeActivity.class);
                    TTSFragment2.this.requireActivity().startActivity(intent);
                }
            }

            @Override
            public void run() {

                // Exceptions are swallowed, including those from requireActivity if the fragment
                // detaches between posting and running.
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Codes are tested in order, and the first two branches return before
                    // loadingDialog is hidden.
                    if (errorCode == -99999) {
                        AuthHelper.showPromptDialog(requireActivity());
                        return;
                    }
                    if (errorCode == -99998) {
                        AppUtils.showPromptDialog(requireActivity(), "试听次数已用完，请开通会员", "取消", "去开通", (x) -> openCharge(x));
                        return;
                    }
                    // Cancels pending message 106 and hides loading before offering the purchase
                    // prompt; choosing result 1 routes ChargeActivity through the login check.
                    if (errorCode == 100055) {
                        uiHandler.removeMessages(106);
                        if (loadingDialog != null) {
                            loadingDialog.hideLoading();
                        }
                        AppUtils.showPromptDialog(TTSFragment2.this.getActivity(), msg, "取消", "购买", new DialogResultCallback() {
                            @Override
                            public void onResult(int result) {
                                if (result == 1) {
                                    requireLoginRedirect(new Intent(TTSFragment2.this.getActivity(), ChargeActivity.class));
                                }
                            }
                        });
                        return;
                    }
                    // Any other nonzero code shows msg; pressing OK pauses synthesis and then
                    // resets the synthesizer.
                    if (errorCode != 0) {
                        isAudioPlaying = false;
                        if (loadingDialog != null) {
                            loadingDialog.hideLoading();
                        }
                        new AlertDialog.Builder(getActivity(), R.style.DialogStyle).setTitle(null).setMessage(msg).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onSynthesizePause();
                                LogUtil.log("clearCache()");
                                resetSynthesizer();
                            }
                        }).show();
                    } else {
                        if (errorCode == 0) {
                            // On success the buffer progress is forced to 100 before the manager
                            // saves the PCM file and deletes its source.
                            SynthesizerManage.instance(TTSFragment2.this.getActivity()).mTotalBufferProgress = 100;
                            SynthesizerManage.instance(TTSFragment2.this.getActivity()).savePcmFileAndDeleteSrcFile();
                            if (isCancelled) {
                                openSettings();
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
     * Cancels message 106, dismisses both dialogs and resets the synthesizer without showing any
     * message.
     */
    @Override
    public void onSynthesizeFailed(String msg) {
        uiHandler.removeMessages(106);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        LogUtil.log("clearCache()");
        resetSynthesizer();
    }

    /**
     * Marker text inserted at the cursor by the insert button.
     */
    String delayText = "[0.5秒]";

    /**
     * anchorId is the number of the last segment handed to playback; bufferCount is the latest
     * finished segment reported by the synthesizer.
     */
    private int anchorId = 0;
    private int bufferCount = 0;

    List<AnchorDetail.AnchorBean> anchorList = new ArrayList<>();
    /**
     * Example: anchorId 0 and cur 1 give 0 <= 1, so anchorId becomes 1 and file 1 plays. While
     * isAudioPlaying is true, later calls only update bufferCount.
     */
    @Override
    public void onSynthesizeFlameEnd(int cur, String txt) {
        bufferCount = cur;
        LogUtil.log(isCancelled);
        if (isCancelled || isAudioPlaying) {
            return;
        }
        if (anchorId <= bufferCount) {
            playAudioSegment(getAudioFilePath(++anchorId));
        }
    }


    /**
     * Loading is hidden even when the method then returns early; otherwise it sets the flag and
     * posts message 102 exactly once.
     */
    @Override
    public void onSynthesizePlaying() {

        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }
        if (isAudioPlaying || isCancelled || getActivity().isFinishing()) {
            return;
        }
        isAudioPlaying = true;
        uiHandler.sendEmptyMessage(102);
    }

    /**
     * One Intent is shared by the speed, music and text cases; the single and polyphonic cases
     * build their own.
     */
    @OnClick
    public void onViewClicked(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.m_speed_ll:
                uiHandler.sendEmptyMessage(103);
                CommonUtils.trackClick();
                SpeedActivity.launch(getActivity());
                break;
            case R.id.m_music_ll:
                // Set before message 103 is sent, so segments still arriving stop starting
                // playback.
                isCancelled = true;
                uiHandler.sendEmptyMessage(103);
                CommonUtils.trackClick();
                intent.setClass(getActivity(), SeleteMusicActivity.class);
                requireLoginRedirect(intent);

                break;
            case R.id.m_txt_ll:
                uiHandler.sendEmptyMessage(103);
                CommonUtils.trackClick();
                intent.setClass(getActivity(), RecordSamplesActivity.class);
                requireLoginRedirect(intent);
                break;
            case R.id.single_tv:
                intent = new Intent(getActivity(), SingleSyncActivity.class);
                intent.putExtra("input", mEditText.getText().toString());
                intent.putExtra("data", currentTask);
                requireLoginRedirect(intent);
                break;
            case R.id.polyphonic_tv:
                intent = new Intent(getActivity(), PolyphonicActivity.class);
                intent.putExtra("input", mEditText.getText().toString());
                requireLoginRedirect(intent);
                break;
            // Checks run in order: login, then VIP, then MANAGE_EXTERNAL_STORAGE; without the
            // permission a rationale is shown instead of starting synthesis.
            case R.id.m_compose_tv:
                CommonUtils.trackClick();
                if (LoginManager2.getInstance().requireLoginOrRedirect(requireActivity())) {
                    return;
                }
                if (!UserInfo.getInstance().isVip()) {
                    AppUtils.requestChargeOrRedirect(getActivity());
                    return;
                }
                if (XXPermissions.isGranted(getActivity(), "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    startSpeaking();
                } else {
                    showPermissionRationale();
                }
                break;
            case R.id.m_play_tv:
            case R.id.m_try_tv:
                // A second tap within 1000 ms shows a toast and returns before the login check;
                // without the permission this path requests it directly.
                if (AppUtils.isFastClick(1000)) {
                    toast("请不要快速点击");
                    return;
                }
                if (LoginManager2.getInstance().requireLoginOrRedirect(requireActivity())) {
                    return;
                }
                if (!UserInfo.getInstance().isVip()) {
                    AppUtils.requestChargeOrRedirect(getActivity());
                    return;
                }
                if (XXPermissions.isGranted(getActivity(), "android.permission.MANAGE_EXTERNAL_STORAGE")) {
                    onPlayButtonClick();
                } else {
                    requestStoragePermission();
                }
                break;
            case R.id.m_insert_tv:
                // Inserts at the selection start, so any selected text stays and the marker goes
                // before it.
                int start = mEditText.getSelectionStart();
                Editable editable = mEditText.getText();
                editable.insert(start, delayText);
                break;
            case R.id.m_delete_tv:
                // The prompt appears only when checkText returns false for the text; confirming
                // also writes an empty string to the "cache" preference, and cancelling does
                // nothing.
                if (!TextUtil.checkText(mEditText.getText().toString())) {
                    ConfirmDialog2.show(getActivity(), "温馨提示", "是否要清除文本？", "清除", "取消", new LoadingDialog.OnItemClickListener() {
                        @Override
                        public void onConfirm() {
                            mEditText.setText("");
                            PreferenceUtils.save(getActivity(), "cache", "");
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                break;
            default:
        }
    }

}
