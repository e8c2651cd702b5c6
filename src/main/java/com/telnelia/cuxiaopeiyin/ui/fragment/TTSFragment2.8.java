/*
 * A text-to-speech screen that reacts to synthesizer callbacks, shows the chosen pause length, and
 * works out which background music track is selected. selectCurrentMusic resolves the saved track
 * name against the local songs, then the online songs, then a bundled fallback. It records whether
 * anything was found in AppConfig and may re-normalize the raw audio file. onCreateView binds the
 * views and registers with RxBus, onPause saves the typed text, and onDestroy cancels synthesis,
 * unregisters and deletes the current result's audio files.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.AppConfig;
import com.telnelia.cuxiaopeiyin.bl.common.AppUtils;
import com.telnelia.cuxiaopeiyin.bl.common.CommonUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtil;
import com.telnelia.cuxiaopeiyin.bl.tts.BaseSynthesizer;
import com.telnelia.cuxiaopeiyin.bl.tts.SynthesizerManage;
import com.telnelia.cuxiaopeiyin.core.core.MusicSelector;
import com.telnelia.cuxiaopeiyin.core.music.SongItem;
import com.telnelia.cuxiaopeiyin.core.music.SongRepository;
import com.telnelia.cuxiaopeiyin.core.ui.ToastUtils;
import com.telnelia.cuxiaopeiyin.core.ui.TtsCallback;
import com.telnelia.cuxiaopeiyin.audio.ffmpeg.AudioCommands;
import com.telnelia.cuxiaopeiyin.settings.cache.ConfigCache;
import com.telnelia.cuxiaopeiyin.api.user.SongInfo;
import com.telnelia.cuxiaopeiyin.ui.main.BaseFragment;
import com.telnelia.widget.DelayTimeView;
import com.hwangjr.rxbus.RxBus;
import com.umeng.analytics.MobclickAgent;

import toolkit.core.core.SharedPrefs;
import toolkit.core.core.text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TTSFragment2 extends BaseFragment implements BaseSynthesizer.SynthesizerManageListener,
		MusicSelector.Callback, DelayTimeView.OnDelayListener, TtsCallback {
	
	@BindView
	EditText mEditText;
	@BindView
	TextView mProgressTv;
	@BindView
	TextView mMusicNameTv;

	private int defaultMaxLength = 5000;
	private boolean isPlaying;

	@Override
	public void onSynthesizeStart() {
		// onDestroy passes false to pauseForDelay, so the two calls bracket a synthesis run.
		pauseForDelay(true);
	}

	@Override
	public void onSynthesizeEnd2() {
	}

	@Override
	public void onSynthesizeError(String s) {
	}

	@Override
	public void onSynthesizeResume() {
	}

	@Override
	public void onSynthesizeRange(int start, int end) {

	}

	@Override
	public void onSynthesizePlayProgress(int progress) {
	}

	@Override
	public void showPauseProgress(int current) {

		// current counts tenths of a second; anything above 97 is raised to 100 so the label can
		// reach the 10-second cap.
		if (current > 97) {
			current = 100;
		}
		mProgressTv.setVisibility(View.VISIBLE);
		
		float value = AppUtils.divide("" + current, "10", 2);

		// The "#.##" pattern drops trailing zeros: current 35 gives 3.5 and "[3.5秒]", while
		// current 100 gives "[10秒]".
		delayText = "["+AppUtils.formatDecimal("#.##","" + value)+"秒]";

		// Below 10 seconds one decimal is always shown, so current 20 reads "停顿2.0秒"; at 10.0 the
		// fixed text is used.
		if(value<10) {
			mProgressTv.setText("停顿" + AppUtils.formatDecimal("0.0", "" + value) + "秒");
		}else{
			mProgressTv.setText("停顿10秒");
		}
	}

	/**
	 * Bracketed pause marker rebuilt by showPauseProgress; its starting value matches current 5.
	 */
	String delayText = "[0.5秒]";

	@Override
	public void hideProgress() {
		mProgressTv.setVisibility(View.GONE);
	}

	@Override
	public void onSynthesizePause() {

	}

	@Override
	public void onSynthesizeFile(SongInfo ttsData, int errorCode) throws IOException {
	}

	/**
	 * Sets currentMusic and the AppConfig selected flag from the saved music name, then fixes up
	 * the track's file path.
	 */
	protected void selectCurrentMusic() {
		ArrayList<SongItem> list = SongRepository.getInstance(MyApplication.getAppContext())
				.getLocalSongs();
		ArrayList<SongItem> amList = SongRepository.getInstance(MyApplication.getAppContext())
				.getOnlineSongs();

		int count = list.size();

		String currentMusicPath;
		currentMusicPath = AppConfig.getInstance().getCurrentMusicName();

		boolean match = false;
		// With no saved name nothing matches, so currentMusic is cleared and the selected flag is
		// set to false below.
		if (StringUtils.isNotEmpty(currentMusicPath) && !"".equals(currentMusicPath)) {
			for (int i = 0; i < count; i++) {
				SongItem item = list.get(i);
				if (item.name.equalsIgnoreCase(currentMusicPath)) {
					currentMusic = item;
					match = true;
					break;
				}
			}

			// The online list is searched only after the local list has no case-insensitive match,
			// and the first match wins.
			if (!match) {
				for (int i = 0; i<amList.size(); i ++) {
					SongItem item = amList.get(i);
					if (item.name.equalsIgnoreCase(currentMusicPath)) {
						currentMusic = item;
						match = true;
						break;
					}
				}
			}

			// Fall back to the bundled free track
			if (!match && !StringUtils.isEmpty(currentMusicPath)) {
				// A saved name found in neither list still counts as selected, and the label shows
				// the fallback's name.
				SongItem item = new SongItem();
				item.name = "免费音乐";
				item.id = 0;
				item.source = SongItem.Source.Raw;
				item.path = FileUtil.getMusicDir()+"diamond.mp3";
				currentMusic = item;

				mMusicNameTv.setText("免费音乐");
				match = true;
			}
		}
		if (!match) {
			currentMusic = null;
			AppConfig.getInstance().setSelected(false);
		} else {
			AppConfig.getInstance().setSelected(true);
		}

		if (currentMusic != null && currentMusic.path != null) {
			// stored as "name;path"
			String path = AppConfig.getInstance().getMusicInfo();
			String[] paths = path.split(";");

			// The second field replaces the path only when the stored info names this same track.
			if (currentMusic.name.equals(paths[0])) {
				currentMusic.path = paths[1];
				// Any earlier ".pcm" copy is deleted before normalizeAudio writes a new one from
				// the raw audio file.
				File file = new File(FileUtil.getRawAudioPath() + ".pcm");
				File normalFile = new File(FileUtil.getRawAudioPath());

				if (file.exists()) {
					file.delete();
				}

				if (normalFile.exists()) {
					String target = FileUtil.getRawAudioPath() + ".pcm";
					AudioCommands.normalizeAudio(FileUtil.getRawAudioPath(), target, null);
				} else {
					// With no raw file, the path is rebuilt from the music directory: Local always
					// appends ".mp3", Store appends it only when fileName ends in "mp3", and other
					// sources keep the stored path.
					switch (currentMusic.source) {
						case Local:
							currentMusic.path = FileUtil.getMusicDir() + currentMusic.name + ".mp3";
							break;
						case Store:
							if (currentMusic.fileName.endsWith("mp3")) {
								currentMusic.path = FileUtil.getMusicDir() + currentMusic.name + ".mp3";
							} else {
								currentMusic.path = FileUtil.getMusicDir() + currentMusic.name;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tts3, null);

		ButterKnife.bind(this, view);
		RxBus.get().register(this);
		// The configured free save text size replaces the 5000 default.
		defaultMaxLength = ConfigCache.getInstance(getActivity()).getFreeSaveTextSize();

		updateSizeLabel();
		
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initViews();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());

		String cache = mEditText.getText().toString();

		// Only non-empty text is written under "cache", so an empty editor leaves the previously
		// saved text in place.
		if (!StringUtils.isEmpty(cache)) {
			SharedPrefs.put(getActivity(), "cache", cache);
		}
	}

	private SongItem currentMusic;

	@Override
	public void onDestroy() {
		super.onDestroy();

		resetPlayButton();
		CommonUtils.release();
		pauseForDelay(false);
		SynthesizerManage.instance(getActivity()).cancel();
		RxBus.get().unregister(this);

		// A null token removes every pending callback and message, so none runs after destruction.
		uiHandler.removeCallbacksAndMessages(null);

		// Each of the wav, mp3 and pcm files is deleted only if its path is non-empty and the file
		// exists.
		if (isPlaying) {
			SongInfo ttsData = SynthesizerManage.instance(getActivity()).mTtsData;

			if (ttsData != null) {
				if (StringUtils.isNotEmpty(ttsData.wavPath)) {
					File file = new File(ttsData.wavPath);
					if (file.exists()) {
						file.delete();
					}
				}

				if (StringUtils.isNotEmpty(ttsData.mp3Path)) {
					File file = new File(ttsData.mp3Path);
					if (file.exists()) {
						file.delete();
					}
				}

				if (StringUtils.isNotEmpty(ttsData.pcmPath)) {
					File file = new File(ttsData.pcmPath);
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	@Override
	public void toast(CharSequence sequence) {
		// The fragment itself is passed to ToastUtils along with the message.
		ToastUtils.show(this, sequence);
	}

}
