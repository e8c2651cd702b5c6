/*
 * Drives text-to-speech from an edit box through the shared SynthesizerManage singleton.
 * startSpeaking stops any other playback, checks charge state, storage and input, and chooses
 * sync-only mode. It then either synthesizes at once or, for long text, asks for a coin payment
 * first. resetSynthesizer and stopSpeaking clear the singleton's state and drop pending handler
 * messages. pauseForDelay schedules message 105 after delaySeconds, and listenKeyboardLayout swaps
 * the TTS and delay panels as the soft keyboard opens and closes.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.charge.ChargeManager;
import com.telnelia.cuxiaopeiyin.settings.cache.ConfigCache;
import com.telnelia.cuxiaopeiyin.api.user.CoinAccount;
import com.telnelia.cuxiaopeiyin.api.user.SongInfo;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.DisplayUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.RecordPaths;
import com.telnelia.cuxiaopeiyin.bl.rxbus.PlayerService;
import com.telnelia.cuxiaopeiyin.bl.rxbus.RecordMeta;
import com.telnelia.cuxiaopeiyin.bl.tts.AnchorManager;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.contract.common.ViewCallback;
import com.telnelia.cuxiaopeiyin.contract.player.PlayerContact;
import com.telnelia.cuxiaopeiyin.dialog.ChargeDialog;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.cuxiaopeiyin.ui.usercenter.AddGroupActivity;
import com.telnelia.widget.DelayTimeView;
import com.hwangjr.rxbus.RxBus;
import java.io.IOException;

import toolkit.android.util.SharedPrefs;
import toolkit.android.util.StorageUtil;
import toolkit.android.util.ToastUtil;
import toolkit.android.util.text.TextUtil;

public class TTSFragment2 extends BaseFragment implements
    BaseSynthesizer.SynthesizerManageListener, PlayerContact.IView,
    DelayTimeView.Listener, ViewCallback {

  @BindView
  LinearLayout mRoot;
  @BindView
  LinearLayout mTTSPanel;
  @BindView
  LinearLayout mDelayPanel;
  @BindView
  EditText mEditText;

  /**
   * Texts at or under this many characters synthesize with no coin check; the payment dialog also
   * shows this value twice.
   */
  private int defaultMaxLength = 5000;
  /**
   * Converted to milliseconds in pauseForDelay, so 0.5 gives a 500 ms delay.
   */
  float delaySeconds;
  private boolean isAudioPlaying = false;
  /**
   * Becomes true once the payment dialog has been shown, and stays true even if it is cancelled;
   * later long-text requests then skip the dialog and go straight to the balance check.
   */
  private boolean isBusy = false;
  private SongInfo currentTask = null;

  /**
   * Holds the last known keyboard state so the close branch runs once per transition; the
   * listener's local variable of the same name shadows it.
   */
  private boolean isKeyboardShown = false;
  String delayText = "[0.5秒]";
  private boolean isPlaying;
  private int bufferCount = 0;

  /**
   * 开始说话
   */
  private void startSpeaking() {
    // Only logged-in users are checked; if charging is not allowed they see the charge dialog and
    // nothing else runs.
    if (AppConfig.getInstance().isLoggedIn() && !ChargeManager.isChargeEnabled(getContext()).isChargeAllowed()) {
      new ChargeDialog(getContext()).show();
      return;
    }

    // Ends current playback, both through the bus event and by stopping PlayerService, before a
    // new synthesis starts.
    RxBus.get().post("refresh", new RecordMeta("stop_play"));
    Intent intent = new Intent(getActivity(), PlayerService.class);
    getActivity().stopService(intent);

    SharedPrefs.put(getActivity(), "loop_index", -1);

    // currentTask is filled before the storage and empty-text checks, so a rejected request still
    // overwrites its text and length; "  你好 " becomes "你好" with length 2.
    currentTask.text = mEditText.getText().toString().trim();
    currentTask.length = currentTask.text.length();
    currentTask.anchorId = AppConfig.getInstance().getPrefixShareUrl();

    // Drops queued messages 105 and 104, which includes a delayed resume posted by pauseForDelay,
    // so they do not fire into the new task.
    handler.removeMessages(105);
    handler.removeMessages(104);

    if (!StorageUtil.isSdCardAvailable()) {
      ToastUtil.show(getActivity(), "存储卡加载异常，请检查后重试");
      return;
    }

    if (StorageUtil.getAvailableSize(StorageUtil.getStoragePath()) <= 0L) {
      ToastUtil.show(getActivity(), "存储卡空间不足，请检查后重试");
      return;
    }

    if (!TextUtil.isNotEmpty(mEditText.getText().toString().trim())) {
      ToastUtil.show(getActivity(), "请输入内容");
      return;
    }

    // Sync-only is chosen when there are no saved records and the text is shorter than the
    // configured sync size; with a size of 200 and no records, 150 characters gives true. On
    // IOException the flag keeps its previous value.
    try {
      // 没有已合成的记录且文本较短时只做同步合成
      if (FileUtils.listRecords(RecordPaths.getRecordTag()).size() == 0
          && currentTask.text.length() < ConfigCache.getInstance(getContext()).getSyncTextSize()) {
        SynthesizerManage.instance(getActivity()).isOnlySync = true;
      } else {
        SynthesizerManage.instance(getActivity()).isOnlySync = false;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Pending or stopped tasks, or texts of at most defaultMaxLength characters, skip pricing;
    // 5000 characters goes straight through, while 5001 is priced.
    if (currentTask.pending || currentTask.length <= defaultMaxLength || currentTask.stopped) {
      parseDelayMarkers();
      startSynthesis2();
    } else {
      // coins[0] is the amount compared against the account balance below.
      int[] coins = AnchorManager.instance().getAnchorPriceById(currentTask.anchorId, currentTask.length);

      // A repeat request after the dialog has been shown checks the balance directly; if there is
      // no price, nothing happens.
      if (isBusy) {
        if (coins != null) {
          int balance = coins[0];
          // 金币不够
          if (CoinAccount.getInstance(getActivity()).getBalance() < balance) {
            showVipLimitDialog(balance);
          } else {
            parseDelayMarkers();
            startSynthesis2();
          }
        }
        return;
      }

      // Window size and content are set after show(), and the dialog fills the full screen size.
      final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogStyle).create();
      dialog.show();
      isBusy = true;

      Window window = dialog.getWindow();
      int[] screenDimens = DisplayUtils.getScreenSize(getActivity());

      WindowManager.LayoutParams lp = window.getAttributes();
      lp.gravity = Gravity.CENTER;
      lp.width = screenDimens[0];
      lp.height = screenDimens[1];
      window.setAttributes(lp);
      window.setContentView(R.layout.dialog_pay);

      ((TextView) window.findViewById(R.id.hint))
          .setText(String.format(getString(R.string.pay_coins_total), coins[0]));
      ((TextView) window.findViewById(R.id.content))
          .setText(String.format(getString(R.string.payment_remind), defaultMaxLength, defaultMaxLength));

      window.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });

      // The balance is read again at click time, so it reflects any change made while the dialog
      // was open.
      window.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
          if (coins != null) {
            int balance = coins[0];
            // 金币不够
            if (CoinAccount.getInstance(getActivity()).getBalance() < balance) {
              showVipLimitDialog(balance);
            } else {
              parseDelayMarkers();
              startSynthesis2();
            }
          }
        }
      });
    }
  }

  /**
   * Stops all app playback, and pauses speaking and posts message 103 only while audio is playing.
   * Clears the singleton's progress, flags and task id before cancel(), then empties the record
   * cache and records the raw PCM path.
   */
  private void resetSynthesizer() {
    MyApplication.getInstance().stopAllPlayback();
    if (isAudioPlaying) {
      handler.sendEmptyMessage(103);
      SynthesizerManage.instance(getContext()).pauseSpeaking();
    }

    SynthesizerManage.instance(getActivity()).mTotalBufferProgress = 0;
    SynthesizerManage.instance(getActivity()).isWorking = false;
    SynthesizerManage.instance(getActivity()).isOnlySync = false;
    SynthesizerManage.instance(getActivity()).mTaskId = "";

    SynthesizerManage.instance(getActivity()).cancel();
    bufferCount = 0;

    FileUtils.clearCache(RecordPaths.getRecordTag());
    FileUtils.recordRawPath(SynthesizerManage.instance(getActivity()).getRawPcmFilePath());
  }

  private void openAddGroup(View view) {
    Intent intent = new Intent();
    intent.setClass(getContext(), AddGroupActivity.class);
    startActivity(intent);
  }

  /**
   * Removes messages 102 to 104 but not 105, so a resume already queued by pauseForDelay can still
   * arrive.
   */
  private void stopSpeaking() {
    SynthesizerManage.instance(getActivity()).cancel();

    handler.removeMessages(102);
    handler.removeMessages(103);
    handler.removeMessages(104);

    isAudioPlaying = false;
    CommonUtils.resetState();
    resetPlayButton();
  }

  /**
   * Speaking is always paused; the resume message, carrying pause as its obj, is posted only when
   * player is non-null.
   */
  private void pauseForDelay(boolean pause) {
    SynthesizerManage.instance(getActivity()).pauseSpeaking();
    if (player != null) {
      Message playMsg = new Message();
      playMsg.obj = pause;
      playMsg.what = 105;
      handler.sendMessageDelayed(playMsg, (long) (delaySeconds * 1000));
    }
  }

  private void listenKeyboardLayout() {
    mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }

        /*
         * 1.获取主窗体的布局
         * 2.获取主窗体在屏幕中显示区域的高度(显示区域的高度=总显示高度-键盘高度)
         */
        View rootView = getActivity().getWindow().getDecorView();
        // Compares the decor view height with the bottom of the visible frame; for example, 2000
        // against 1200 gives a difference of 800 px, which is at least 50 dp, so the keyboard
        // counts as shown.
        int usableHeightSansKeyboard = rootView.getHeight();
        Rect rect = new Rect();
        // 获取主窗体在屏幕中的可视区域
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // 获取可视区域的高度
        int rectHight = rect.bottom;
        // 总高度与可视区域高度差不小于50dp判定为软键盘显示
        int heightDifference = usableHeightSansKeyboard - rectHight;

        // Equal heights, or a gap under 50 dp, count as no keyboard.
        boolean isKeyboardShown = !(usableHeightSansKeyboard == rectHight
            || heightDifference < DisplayUtils.dp2px(50.0F));

        // While the keyboard is open, every layout pass posts keyboard_open again; closing acts
        // only on the transition from the open state and resets delayText to its default.
        if (isKeyboardShown) {
          TTSFragment2.this.isKeyboardShown = true;
          mTTSPanel.setVisibility(View.GONE);
          mDelayPanel.setVisibility(View.VISIBLE);
          RxBus.get().post("refresh", new RecordMeta("keyboard_open"));
        } else {
          if (TTSFragment2.this.isKeyboardShown) {
            delayText = "[0.5秒]";
            TTSFragment2.this.isKeyboardShown = false;
            mTTSPanel.setVisibility(View.VISIBLE);
            mDelayPanel.setVisibility(View.GONE);
            RxBus.get().post("refresh", new RecordMeta("keyboard_close"));

          }
        }
      }
    });
  }

}
