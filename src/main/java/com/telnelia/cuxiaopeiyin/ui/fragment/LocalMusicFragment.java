/*
 * Lists local audio tracks, previews one at a time through a single reused MediaPlayer, and
 * imports a chosen track as background music after a confirm dialog. onCreateView binds the views
 * and builds the adapter, whose callbacks drive onPlayClick and onItemClick. Three pieces of
 * playback state must stay in step: mediaPlayer, playingPosition and the adapter's selected row.
 * The prepared, completion and error callbacks keep them aligned. An import copies the file into
 * the music directory, records it keyed by a hash of the source path, posts a refresh event and
 * finishes the activity.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.common.CipherUtils;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.config.cache.RemoteConfig;
import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.data.MusicLoader;
import com.telnelia.cuxiaopeiyin.dialog.ConfirmDialog;
import com.telnelia.cuxiaopeiyin.storage.db.DbHelper;
import com.telnelia.cuxiaopeiyin.ui.adapter.LocalMusicAdapter;
import com.hwangjr.rxbus.RxBus;

import java.io.File;
import java.io.IOException;

public class LocalMusicFragment extends Fragment
	  implements LocalMusicAdapter.LocalMusicListener,
	  MediaPlayer.OnCompletionListener,
	  MediaPlayer.OnErrorListener,
	  MediaPlayer.OnPreparedListener {
	@BindView(R.id.m_music_lv)
	ListView mMusicLv;
	@BindView(R.id.m_empty_ll)
	LinearLayout mEmptyLl;
	MediaPlayer mediaPlayer;
	/**
	 * Row whose track was last started; a tap on this same row while the player is playing stops
	 * playback instead of restarting it.
	 */
	private int playingPosition;
	LocalMusicAdapter musicAdapter;


	/**
	 * When the adapter has no tracks at creation time, the empty placeholder is shown and the list
	 * is hidden.
	 */
	private void setupAdapter() {
		musicAdapter = new LocalMusicAdapter(getActivity(), this);
		mMusicLv.setAdapter(musicAdapter);
		if (musicAdapter.getCount() == 0) {
			mEmptyLl.setVisibility(View.VISIBLE);
			mMusicLv.setVisibility(View.GONE);
		}
	}


	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (musicAdapter != null) {
			// -1 clears the highlighted row, so no track shows as playing once playback ends.
			musicAdapter.setSelectedPosition(-1);
			musicAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
		try {
			if (this.mediaPlayer != null) {
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			}
			Toast.makeText(getActivity(), "播放出错，请稍候重试", Toast.LENGTH_LONG).show();
			musicAdapter.setSelectedPosition(-1);
			musicAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Runs when prepareAsync finishes; the row is highlighted only now, so a track that fails
		// to prepare is never shown as playing.
		mediaPlayer.start();
		musicAdapter.setSelectedPosition(playingPosition);
		musicAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the native player if the fragment is destroyed while a track is loaded or playing.
		if (null != mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_local_music, null);
		ButterKnife.bind(this, view);
		setupAdapter();
		return view;
	}

	@Override
	public void onPlayClick(final int position, final MusicLoader.Track musicFile) {

		// Say row 5 is playing. Tapping row 5 again stops and releases the player. Tapping row 2
		// instead resets the same player and loads row 2.
		if (position == playingPosition && null != mediaPlayer && mediaPlayer.isPlaying()) {
			musicAdapter.setSelectedPosition(-1);
			musicAdapter.notifyDataSetChanged();
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		} else {
			// 播放音乐
			if (null == mediaPlayer) {
				mediaPlayer = new MediaPlayer();
			}

			playingPosition = position;

			try {
				// reset returns a reused player to the idle state that setDataSource requires.
				mediaPlayer.reset();
				mediaPlayer.setOnCompletionListener(LocalMusicFragment.this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnErrorListener(LocalMusicFragment.this);
				mediaPlayer.setOnPreparedListener(LocalMusicFragment.this);
				mediaPlayer.setDataSource(musicFile.path);
				// On an exception the failure is handled as a player error.
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			} catch (SecurityException e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			} catch (IOException e) {
				e.printStackTrace();
				onError(mediaPlayer, 0, 0);
			}
		}
	}

	@Override
	public void onItemClick(int position, final MusicLoader.Track musicFile) {
		ConfirmDialog.show(getActivity(), musicFile, new ConfirmDialog.OnConfirmListener() {
			@Override
			public void onConfirm(String musicName) {

				File file = new File(musicFile.path);
				// Checked first, so a file that no longer exists is reported and nothing is copied
				// or recorded.
				if (!file.exists()) {
					Toast.makeText(getActivity(), "文件不存在，请重新选择", Toast.LENGTH_LONG).show();
					return;
				}
				// The name from the dialog is appended directly to the music directory string with
				// .mp3, for example "Song" becomes <musicDir>Song.mp3; no separator is added here.
				String destFile = String.format("%s%s"+".mp3", AppPaths.getMusicDir(), musicName);
				// The hash of the source path is the import key, so importing the same path again
				// finds the existing record instead of copying the file a second time.
				String localUrl =  CipherUtils.md5(musicFile.path);
				MusicInfo imported = DbHelper.getInstance(getActivity()).find(localUrl);
				// The already-imported branch sets the background-music name, posts the refresh
				// event and finishes the activity, just as a new import does, but skips the copy.
				if(null != imported){
					// 在数据库中已经存在
					SettingsStore.getInstance().setBackgroundMusicName(imported.title);
					RxBus.get().post("refresh", new BusEvent("music"));
					getActivity().finish();
					Toast.makeText(getActivity(), "该文件已经导入", Toast.LENGTH_LONG).show();
					return;
				}
				boolean isFileSizeOk = FileUtils.copyFile(musicFile.path, destFile);
				// If the copy reports failure, nothing is written to the database and only the
				// failure toast is shown.
				if (isFileSizeOk) {
					MusicInfo musicInfo = new MusicInfo();
					musicInfo.localUrl = localUrl;
					// url and localUrl both hold the path hash.
					musicInfo.url = localUrl;
					musicInfo.sourceHost = RemoteConfig.getInstance(getActivity()).getHost();
					musicInfo.localPath = destFile;
					musicInfo.type = MusicInfo.Source.Local;
					musicInfo.artist = "";
					musicInfo.title = musicName;
					musicInfo.format = "mp3";
					// Size in megabytes to one decimal: 3,670,016 bytes / 1024 / 1024 = 3.5 gives
					// "3.5". String.format uses the default locale, so the decimal mark may be a
					// comma.
					musicInfo.sizeMb = String.format("%.1f",musicFile.size / 1024.0 / 1024.0);
					DbHelper.getInstance(getActivity()).insert(musicInfo);
					DbHelper.getInstance(getActivity()).refresh();
					SettingsStore.getInstance().setBackgroundMusicName(musicName);
					RxBus.get().post("refresh", new BusEvent("music"));
					getActivity().finish();

				} else {
					Toast.makeText(getActivity(), "无法导入，请检查是否内存不足", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
