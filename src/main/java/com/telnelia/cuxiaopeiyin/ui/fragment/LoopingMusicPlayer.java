package com.telnelia.cuxiaopeiyin.ui.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Loops the background music under the multi-voice preview. setVolume sets the music volume
 * (0.3 keeps it under the voices); stop, reset and cancel all end the music and release the
 * player.
 */
public class LoopingMusicPlayer {

    private MediaPlayer player;
    private float volume = 1.0f;

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * Plays the file at path from its start, looping, in place of any music already playing.
     */
    public void start(String path) {
        stop();
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            player.setLooping(true);
            player.setVolume(volume, volume);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // an unreadable file leaves the preview without music
            stop();
        }
    }

    public boolean isRunning() {
        return player != null;
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not prepared yet
            }
            player.release();
            player = null;
        }
    }

    public void reset() {
        stop();
    }

    public void cancel() {
        stop();
    }
}
