/*
 * Shows a list of background music items passed in through fragment arguments, lets the user
 * preview one with a single shared MediaPlayer, and lets them choose one as the saved background
 * music. newInstance stores the list in a Bundle, and on view creation setupList reads it back
 * into a MusicAdapter whose play and use callbacks lead to playItem and to the settings store.
 * Playback state lives in the player field and playingPosition. Each player event (prepared,
 * completion, error) updates the adapter's highlighted row and redraws the list. Download
 * callbacks, which arrive once registerBus has set this fragment as subscriber, only post message
 * 0 so the list is refreshed.
 */
package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.BgMusicItem;
import com.telnelia.cuxiaopeiyin.bl.common.SettingsStore;
import com.telnelia.cuxiaopeiyin.bl.rxbus.BusEvent;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager;
import com.telnelia.cuxiaopeiyin.core.download.MusicInfo;
import com.telnelia.cuxiaopeiyin.ui.adapter.MusicAdapter;
import com.hwangjr.rxbus.RxBus;

import java.io.IOException;
import java.util.ArrayList;

public class MusicFragment extends Fragment implements DownloadManager.DownloadCallback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * Null until setupList runs, which is why the handler and onCompletion check it first.
     */
    MusicAdapter adapter;
    @BindView(R.id.m_music_lv)
    ListView mMusicLv;
    MediaPlayer player;
    ArrayList<BgMusicItem> items = null;
    /**
     * Row being prepared or played, with -1 meaning none. It is recorded before preparing so
     * onPrepared can highlight it.
     */
    int playingPosition = -1;
    // Refreshes the list on the main thread whenever a callback arrives
    @SuppressLint({"HandlerLeak"})
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every download callback below sends what 0, and any other code is ignored.
            if (msg.what == 0) {
                BaseAdapter baseAdapter = MusicFragment.this.adapter;
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, null);
        // Binding has to happen before setupList, because setupList sets the adapter on mMusicLv.
        ButterKnife.bind(this, view);
        setupList();
        return view;
    }

    public void registerBus() {
        DownloadManager.register(getActivity()).subscriber = this;
    }

    private void setupList() {
        if (getArguments() != null) {
            // With no arguments, items stays null and that null is handed to the adapter.
            this.items = (ArrayList) getArguments().getSerializable("items");
        }
        this.adapter = new MusicAdapter(getActivity());
        this.adapter.setMusicList(this.items);
        this.adapter.setListener(new MusicAdapter.MusicActionListener() {
            @Override
            public void onPlayClick(BgMusicItem item, boolean isPlaying, int position) {
                MusicFragment.this.playItem(item, isPlaying, position);
            }

            @Override
            public void onUseClick(BgMusicItem item) {
                // Saves the chosen name and posts a "refresh" event tagged "music" so subscribers
                // reload, then closes the hosting activity.
                SettingsStore.getInstance().setBackgroundMusicName(item.name);
                RxBus.get().post("refresh", new BusEvent("music"));
                MusicFragment.this.getActivity().finish();
            }
        });
        this.mMusicLv.setAdapter(this.adapter);
    }

    /**
     * The list travels in the fragment's arguments Bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static MusicFragment newInstance(ArrayList<BgMusicItem> items) {
        MusicFragment fragment = new MusicFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("items", items);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onListChanged() {
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onMusicChanged(MusicInfo musicInfo) {
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onMusicProgress(MusicInfo musicInfo, float fraction) {
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onMusicDone(MusicInfo musicInfo) {
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onMusicFailed(MusicInfo musicInfo, int errno, String title, String message) {
        this.handler.sendEmptyMessage(0);
    }

    @Override
    public void onMusicRemoved(MusicInfo musicInfo) {
        this.handler.sendEmptyMessage(0);
    }

    private void playItem(BgMusicItem item, boolean isPlaying, int position) {
        // isPlaying means the tapped row is the active one. A player that is really playing is
        // stopped, released and unhighlighted; otherwise nothing happens.
        if (isPlaying) {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                this.adapter.setPlayingPosition(-1);
                this.adapter.notifyDataSetChanged();
                this.player.stop();
                this.player.release();
                this.player = null;
                return;
            }
            return;
        }
        // One player is reused across items. reset returns it to the idle state so a new data
        // source can be set even while another item is playing.
        if (this.player == null) {
            this.player = new MediaPlayer();
        }
        this.playingPosition = position;
        try {
            this.player.reset();
            this.player.setOnCompletionListener(this);
            this.player.setAudioStreamType(3);
            this.player.setOnErrorListener(this);
            this.player.setOnPreparedListener(this);
            this.player.setDataSource(item.url);
            // prepareAsync returns at once and playback starts later in onPrepared. The row is
            // highlighted now so it shows as active while loading.
            this.player.prepareAsync();
            this.adapter.setPlayingPosition(this.playingPosition);
            this.adapter.notifyDataSetChanged();
        } catch (IllegalArgumentException e) {
            // Every setup exception goes through onError with zero codes, which releases the
            // player and clears the highlight.
            e.printStackTrace();
            onError(this.player, 0, 0);
        } catch (SecurityException e2) {
            e2.printStackTrace();
            onError(this.player, 0, 0);
        } catch (IllegalStateException e3) {
            e3.printStackTrace();
            onError(this.player, 0, 0);
        } catch (IOException e4) {
            e4.printStackTrace();
            onError(this.player, 0, 0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        MusicAdapter musicAdapter = this.adapter;
        if (musicAdapter != null) {
            musicAdapter.setPlayingPosition(-1);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        try {
            // Releasing and nulling the player makes the next playItem build a fresh MediaPlayer.
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
            // Tells the user that playback failed before the highlight is cleared.
            Toast.makeText(getActivity(), "\u64ad\u653e\u51fa\u9519\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5", 1).show();
            this.adapter.setPlayingPosition(-1);
            this.adapter.notifyDataSetChanged();
            // For errors reported by MediaPlayer, returning false leaves them unhandled, so the
            // player then calls onCompletion, which clears the highlight again.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts the prepared stream and reapplies the highlight for the row recorded in
        // playingPosition.
        mediaPlayer.start();
        this.adapter.setPlayingPosition(this.playingPosition);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayer mediaPlayer = this.player;
        // Releasing the player on destroy stops any preview audio and frees its resources.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.player = null;
        }
    }
}
