package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.anchor.history.DensityProvider;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.ControlQueue;
import com.telnelia.cuxiaopeiyin.bl.tts.VoicePerson;
import com.telnelia.cuxiaopeiyin.dialog.LoadingDialog;
import com.telnelia.cuxiaopeiyin.dialog.ProgressDialog2;
import com.telnelia.cuxiaopeiyin.speech.callback.DelayHelper;
import com.telnelia.cuxiaopeiyin.speech.callback.SpeechController;
import com.telnelia.cuxiaopeiyin.ui.adapter.MultiVoiceAdapter;
import com.telnelia.widget.DelayTimeView;
import java.util.ArrayList;
import java.util.List;

/**
 * Deprecated. The class takes callbacks from the voice list adapter, the speech controller, the
 * synthesizer manager and the delay view.
 */
@Deprecated
public class MultiFragment extends Fragment  implements MultiVoiceAdapter.OnVoiceItemListener, SpeechController.MusicInfo, BaseSynthesizer.SynthesizerManageListener, DelayTimeView.DelayListener {

    private String flaggedText;
    int speakerIndex;
    /**
     * ButterKnife fields must not be private and stay null until the view is bound.
     */
    @BindView(R.id.rootView)
    LinearLayout mRootView;
    ControlQueue controlQueue;
    @BindView(R.id.tv_speed)
    TextView mSpeedTv;
    @BindView(R.id.tv_progress)
    TextView mProgressTv;
    @BindView(R.id.tv_play)
    TextView mPlayBtn;
    @BindView(R.id.tv_music_name)
    TextView mMusicNameTv;
    @BindView(R.id.lv_multi)
    ListView mMultiLv;
    @BindView(R.id.ttsSettingsPanel)
    LinearLayout mTTSPanel;
    @BindView(R.id.delayPanel)
    LinearLayout mDelayPanel;
    MultiVoiceAdapter adapter;
    float delaySeconds;
    private com.telnelia.cuxiaopeiyin.speech.SpeechNotifier.MusicInfoCallback currentTask;
    private SpeechController callback;
    int baseHeight;
    /**
     * The default delay marker, 0.5 seconds, in bracketed form.
     */
    String delayText = "[0.5秒]";
    private DelayHelper delayHelper;
    @BindView(R.id.delayView)
    DelayTimeView delayView;
    private ProgressDialog2 dialog;
    float leadingPauseSec;
    LoadingDialog loadingDialog;

    /**
     * Starts at -1, below any valid list position, so it can be told apart from a real index.
     */
    int currentIndex3 = -1;

    /**
     * Starts as an empty list rather than null.
     */
    List<VoicePerson> voicePersons = new ArrayList<>();

    private boolean isPlaying;
    private boolean isPaused = false;
    private boolean isSpeaking = false;
    private boolean counting = false;
    private boolean dialogShown = false;
    private boolean isDelayPanelShown = false;
    private DensityProvider currentTextInfo = null;

    /**
     * 5000 ms is 5 seconds.
     */
    private int delayMillis = 5000;


    int completedCount;

    int leadingIndex = -1;

    int endIndex = -1;
    int pageIndex = -1;
    String defaultValue = "0";

    private int currentIndex2 = 0;
    private int errorCode = 0;

}
