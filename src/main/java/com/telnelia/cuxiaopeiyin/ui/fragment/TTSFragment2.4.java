/*
 * Prepares and starts text-to-speech synthesis from a fragment. checkBalanceAndSynthesize stamps
 * the current task with the configured anchor and, for long uncached text, checks VIP status and
 * coin balance before parsing delay markers and calling startSynthesis. updateAnchorList keeps a
 * most-recent-first list of at most three anchors in AppConfig and resets the synthesizer's buffer
 * state. State is shared through the AppConfig, AnchorManager and SynthesizerManage singletons,
 * and the helper methods that touch the UI post that work to the activity's UI thread.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.AnchorDetail;
import com.telnelia.cuxiaopeiyin.bl.tts.Anchor;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.api.user.SongInfo;
import com.telnelia.cuxiaopeiyin.api.user.UserInfo;
import com.telnelia.cuxiaopeiyin.api.user.AccountManager;
import com.telnelia.cuxiaopeiyin.JsonUtils;
import com.telnelia.cuxiaopeiyin.core.listener.PermissionListener;
import com.telnelia.cuxiaopeiyin.permission.PermissionInterceptor;
import com.telnelia.cuxiaopeiyin.ui.adapter.UseAnchorAdapter;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.widget.DelayTimeView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import java.util.ArrayList;
import java.util.List;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.common.AppUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ScreenUtils;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import common.util.base.SpUtils;
import common.util.base.Toaster;
import common.util.base.text.StringUtils;

public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener, 
        JsonUtils.LoadCallback,DelayTimeView.DelayTimeListener, PermissionListener{

    /**
     * Set when the first over-length payment reminder is shown; after that, VIP users with long
     * text skip the reminder and go straight to the balance check.
     */
    private boolean isBusy = false;
    private LoadingDialog progressDialog;//合成加载对话框
    /**
     * Character count above which a non-empty, uncached task needs payment; it also fills both
     * placeholders of the payment reminder text.
     */
    private int defaultMaxLength = 5000;
    private boolean isPlaying;
    //主播相关属性，主播列表只保存最近使用的三个
    List<AnchorDetail.AnchorBean> anchorList = new ArrayList<>();

    /**
     * Task being prepared; checkBalanceAndSynthesize writes its anchorId first, so it must be
     * non-null when that method runs.
     */
    private SongInfo currentTask = null;
    UseAnchorAdapter anchorAdapter;
    private int anchorId = 0;
    @BindView
    TextView mMusicNameTv;
    @BindView
    TextView mSpeedTv;

    /**
     * 文本超过最大长度时校验会员与余额，通过后开始合成
     */
    private void checkBalanceAndSynthesize() {
        //将当前主播id赋值给任务
        currentTask.anchorId = AppConfig.getInstance().getCurrentAnchorId();
        // The task now carries the anchor id from AppConfig, and the fragment's own anchorId field
        // is reset to 0.
        anchorId = 0;
        //当内容超过最大长度时进行提示
        if ((!currentTask.isEmpty)
                && (currentTask.textLength > defaultMaxLength)
                && (!currentTask.isCached)) {
            // priceArr may be null when AnchorManager returns no price; only element 0 is read, as
            // the coin price for this anchor and text length.
            int[] priceArr = AnchorManager.instance().getAnchorPriceById(
                    currentTask.anchorId,
                    currentTask.textLength);
            //非会员情况下，文本长度超过最大长度直接提示Vip进行购买
            if (!AccountManager.getInstance().isVip()) {
                // Example: with textLength 6000, uncached, and a non-VIP user, the limit dialog
                // shows priceArr[0], or 50 when no price was returned, and synthesis does not
                // start.
                if (priceArr != null) {
                    showVipLimitDialog(priceArr[0]);
                } else {
                    showVipLimitDialog(50);
                }
                return;
            } else if (!isBusy) { //首次超长时弹出付费提醒
                // First over-length request from a VIP user gets a centered confirmation dialog
                // sized by ScreenUtils; the window's layout params and content view are set after
                // show().
                AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).create();
                dialog.show();
                isBusy = true;
                Window window = dialog.getWindow();
                int[] dialogSize = ScreenUtils.getDialogSize(getActivity());
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.CENTER;
                lp.width = dialogSize[0];
                lp.height = dialogSize[1];
                window.setAttributes(lp);
                window.setContentView(R.layout.dialog_pay);
                ((TextView)window.findViewById(R.id.hint)).setText(String.format(getString(R.string.pay_coins_total),
                        priceArr[0]));
                ((TextView)window.findViewById(R.id.content)).setText(String.format(getString(R.string.payment_remind),
                        defaultMaxLength,defaultMaxLength));
                window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // On confirm, the balance is compared with the price; when priceArr is null, the
                // tap only dismisses the dialog.
                window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (priceArr != null) {
                            int price = priceArr[0];
                            if (UserInfo.getInstance(getActivity())
                                    .getBalance() < price) {
                                //余额不足
                                showVipLimitDialog(price);
                            } else {
                                parseDelayMarkers();
                                //开始合成文本
                                startSynthesis();
                            }
                        }
                    }
                });
            } else {
                // Later over-length requests from a VIP user skip the dialog: a balance below the
                // price shows the limit dialog, otherwise synthesis starts.
                if (priceArr != null) {
                    int price = priceArr[0];
                    if (UserInfo.getInstance(getActivity()).getBalance() < price) {
                        //余额不足
                        showVipLimitDialog(price);
                    } else {
                        parseDelayMarkers();
                        //开始合成文本
                        startSynthesis();
                    }
                }
            }
        } else {
            // Empty, short or cached text needs no payment check; on every path that synthesizes,
            // delay markers are parsed before startSynthesis.
            parseDelayMarkers();
            //开始合成文本
            startSynthesis();
        }
    }

    /**
     * Rebuilds the recent-anchor list around the anchor selected in AppConfig, then refreshes the
     * adapter, the music name and the speed label.
     */
    private void updateAnchorList() {
        AppConfig appConfig = AppConfig.getInstance();
        int selectedPosition = 0;
        Anchor anchor = AnchorManager.instance().getAnchorById(appConfig.getSelectedAnchorId());
        anchorList = appConfig.getAnchorList();
        // If AnchorManager has no anchor for the selected id, the stored list is shown unchanged
        // with position 0 selected.
        if (anchor != null) {
            AnchorDetail.AnchorBean anchorBean = anchor.getDetail().getAnchor();
            AppConfig.getInstance().setAnchorId(anchorBean.getId());

            int existPosition = -1; // 列表中已存在的位置
            for (int i = 0; i < anchorList.size(); i++) {
                // An entry matches only when matchesIdentity accepts both the id and the name.
                if (anchorList.get(i).matchesIdentity(anchorBean.getId(), anchorBean.getName())) {
                    existPosition = i;
                    break;
                }
            }

            // Example: with list [A, B, C] and B selected, B's entry is replaced at index 1 and
            // selectedPosition is 1; with a new anchor D, [D, A, B, C] is cut to [D, A, B] and D
            // is selected at 0.
            if (existPosition >= 0) {
                // 新主播已存在，更新列表中的数据
                anchorList.set(existPosition, anchorBean);
                selectedPosition = existPosition;
            } else {
                // 新主播不存在，添加到列表开头，只保留最多3个
                anchorList.add(0, anchorBean);
                // Only one entry is removed per call, so the cap of three holds as long as the
                // stored list held three or fewer.
                if (anchorList.size() > 3) {
                    anchorList.remove(anchorList.size() - 1);
                }
                selectedPosition = 0; // 新添加的主播选中
            }

            // 保存更新后的列表
            appConfig.setAnchorList(anchorList);
        }

        // Runs on every call, even when the anchor is unchanged: buffer progress is zeroed, the
        // PCM file is cleared and the chunk length is set to 50.
        SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
        SynthesizerManage.instance(getActivity()).clearPcmFile();
        AppConfig.getInstance().setChunkLength(50);
        // The selection is set before the data and the notify call, so the redraw uses the new
        // position.
        anchorAdapter.setSelectedPosition(selectedPosition);
        anchorAdapter.setData(anchorList);
        anchorAdapter.notifyDataSetChanged();
        setMusicName(AppConfig.getInstance().getMusicName());
        selectCurrentMusic();
        mSpeedTv.setText(getSpeedText());
    }

    private void requestStoragePermission() {
        // Requests MANAGE_EXTERNAL_STORAGE through XXPermissions, passing the request through
        // PermissionInterceptor.
        XXPermissions permission = XXPermissions.with(getContext());//权限获取
        permission.permission("android.permission.MANAGE_EXTERNAL_STORAGE");
        permission.interceptor(new PermissionInterceptor());
        permission.request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> permissions, boolean never) {
                OnPermissionCallback.super.onDenied(permissions, never);

                // On the first permanent denial a flag is only stored in SpUtils; later permanent
                // denials also show the AppUtils toast, and the Toaster message follows every
                // denial.
                if (never) {
                    boolean mArg = (Boolean) SpUtils.getBoolean(getContext(), "permanently_deny_storage_permission_first_time", Boolean.FALSE);
                    if(mArg){
                        AppUtils.showToast(getContext(), "存储权限");
                    } else{
                        SpUtils.putBoolean(getContext(), "permanently_deny_storage_permission_first_time", Boolean.TRUE);
                    }
                }
                Toaster.showToast(getContext(), "您拒绝了文件存储权限，请设置中手动打开");
            }

            @Override
            public void onGranted(List<String> permissions, boolean all) {
                // A grant leads to MyApplication.openSettings.
                MyApplication.getInstance().openSettings();
            }
        });
    }

    private void showSynthesizingDialog() {
        // Posted to the activity's UI thread, so it can be called from other threads while
        // getActivity() is non-null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The LoadingDialog is created once with synthListener and then reused; isCanceled
                // is cleared on each show, so a cancel from an earlier run does not carry into
                // this one.
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(synthListener);
                }
                SynthesizerManage.instance(getActivity()).isCanceled = false;
                progressDialog.setMessage("合成中，请稍候", null);
                progressDialog.setCancelable(false);
                progressDialog.setShowDirectionNinety(0);
            }
        });
    }

    //隐藏键盘
    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token, so nothing is hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setMusicName(String musicName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty name shows the empty placeholder and stores hasMusic false in
                // AppConfig; any other name is shown and sets hasMusic true.
                if (StringUtils.isEmptyName(musicName) || "".equals(musicName)) {
                    mMusicNameTv.setText(getString(R.string.empty));
                    AppConfig.getInstance().setHasMusic(false);
                } else {
                    AppConfig.getInstance().setHasMusic(true);
                    mMusicNameTv.setText(musicName);
                }
            }
        });
    }

}
