/*
 * Wraps one shared MediaPlayer in static methods, so only one audio source plays at a time. play
 * creates the player on first use or resets it, then points it at a path and prepares it
 * asynchronously. The caller's prepared listener should then call start or seekAndStart. pause and
 * resume toggle a paused flag, and release drops the player so isIdle reports true until the next
 * play.
 */
package com.telnelia.cuxiaopeiyin.bl.common;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;


public class MediaPlayerUtils {

  private static MediaPlayer player;
  /**
   * True only between a successful pause and the next resume.
   */
  private static boolean paused;

  public static boolean isIdle() {
    return player == null;
  }

  public static void resume() {
    if (player != null && paused) {
      player.start();
      paused = false;
    }
  }

  public static int getCurrentPosition() {
    return player != null ? player.getCurrentPosition() : 0;
  }

  public static void pause() {
    if (player != null && player.isPlaying()) {
      player.pause();
      paused = true;
    }
  }

  /**
   * Length in milliseconds read from the file's metadata. It is 0 for a null or empty path, or for
   * one that cannot be read or parsed.
   */
  public static Long getDuration(String path) {
    long duration = 0L;
    if (path == null || path.isEmpty()) {
      return duration;
    }
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    } catch (Exception e) {
      // unreadable source: duration stays 0
    } finally {
      try {
        retriever.release();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    return duration;
  }

  public static boolean isPaused() {
    return paused;
  }

  static String dataPath;

  /**
   * Re-reads the length of the last path given to play, narrowed to int.
   */
  public static int getCurrentDuration() {
    return (int) getDuration(dataPath).longValue();
  }

  /**
   * Also starts playback after the seek.
   */
  public static void seekTo(int position) {
    if (player != null) {
      player.seekTo(position);
      player.start();
    }
  }

  public static void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  public static void play(String path, MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnCompletionListener completionListener) {
    dataPath = path;
    if (player == null) {
      player = new MediaPlayer();
      player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          // Returning false makes MediaPlayer call the completion listener after the error.
          player.reset();
          return false;
        }
      });
      player.reset();
    } else {
      player.reset();
    }
    try {
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setOnCompletionListener(completionListener);
      player.setDataSource(path);
      // Preparation finishes later, so playback must wait for the prepared listener.
      player.prepareAsync();
      player.setVolume(1.0f, 1.0f);
      player.setOnPreparedListener(onPreparedListener);
    } catch (Exception e) {
      Logger.d(e.getMessage());
    }
  }

  /**
   * mediaPlayer初始化好后执行
   */
  public static void start() {
    player.start();
  }

  /**
   * 起播到某个时间点
   */
  public static void seekAndStart(int progress) {
    // A progress of 0 or below plays from the current position without seeking.
    if (progress > 0) {
      player.seekTo(progress);
    }
    player.start();
  }

}
