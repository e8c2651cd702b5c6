/*
 * Previews one audio file or URL through android.media.MediaPlayer: play prepares asynchronously
 * and starts once prepared; stop, pause and release end or hold it. The listener hears loading,
 * start, pause, stop, completion and errors on the main thread; every method has an empty default,
 * so a screen overrides only what it draws.
 */
package com.telnelia.cuxiaopeiyin.media.player;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;

/**
 * 试听播放器
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public interface Listener {
        /** Playback started. */
        default void onStart() {
        }

        default void onPause() {
        }

        /** Stopped by stop() or release(). */
        default void onStop() {
        }

        default void onComplete() {
        }

        default void onError() {
        }

        /** A new play began loading. */
        default void showLoading() {
        }

        default void showPaused() {
        }

        /** Playing ended by stop, release or an error. */
        default void stopPlaying() {
        }

        /** Playing ran to its end. */
        default void onPlayFinished() {
        }
    }

    private MediaPlayer mediaPlayer;
    private Listener listener;
    private float volume = 1.0f;
    private boolean prepared;
    private boolean paused;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Plays a file path or an http(s) URL from the start, dropping whatever was playing.
     */
    public void play(String url) {
        reset();
        if (listener != null) {
            listener.showLoading();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setVolume(volume, volume);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.e("AudioPlayer: " + url + " " + e);
            reset();
            if (listener != null) {
                listener.onError();
                listener.stopPlaying();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        paused = false;
        mp.start();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        reset();
        if (listener != null) {
            listener.onComplete();
            listener.onPlayFinished();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != mediaPlayer) {
            return true;
        }
        reset();
        if (listener != null) {
            listener.onError();
            listener.stopPlaying();
        }
        return true;
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            if (listener != null) {
                listener.onPause();
                listener.showPaused();
            }
        }
    }

    public void resume() {
        if (mediaPlayer != null && prepared && paused) {
            mediaPlayer.start();
            paused = false;
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    public void stop() {
        boolean active = mediaPlayer != null;
        reset();
        if (active && listener != null) {
            listener.onStop();
            listener.stopPlaying();
        }
    }

    public void release() {
        stop();
    }

    public boolean isPlaying() {
        try {
            return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPaused() {
        return mediaPlayer != null && paused;
    }

    /**
     * True once the current file is prepared (playing or paused), false while loading.
     */
    public boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    private void reset() {
        MediaPlayer old = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        paused = false;
        if (old != null) {
            try {
                old.reset();
                old.release();
            } catch (IllegalStateException e) {
                // already released
            }
        }
    }
}
