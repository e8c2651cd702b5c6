/*
 * Plays audio as a foreground Android service that is driven by RxBus events on the "music" tag.
 * It uses a MediaPlayer for compressed local files or remote URLs and a PcmPlayer for files ending
 * in "pcm". A "play_music_pcm" event stores the request's paths, and selectPlaybackMode then picks
 * an engine. preparePlayer or playPcm works out dataSource and starts playback. The engine
 * callbacks report start, stop, progress and completion back on the bus only while playMode is 1
 * and activityDestroyed is false; otherwise each finished pass restarts from zero, so playback
 * loops. A looping silent MediaPlayer is started from onStartCommand, and onDestroy starts the
 * service again unless a "stop_play" event arrived first.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telnelia.cuxiaopeiyin.MyApplication;
import com.telnelia.cuxiaopeiyin.R;
import com.telnelia.cuxiaopeiyin.api.config.PlayConfig;
import com.telnelia.cuxiaopeiyin.bl.common.AudioConverter;
import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.telnelia.cuxiaopeiyin.bl.common.ThreadPool;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;
import com.telnelia.cuxiaopeiyin.api.user.MusicController;
import com.telnelia.cuxiaopeiyin.core.download.DownloadManager;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;
import com.telnelia.cuxiaopeiyin.audio.player.PcmPlayer;
import com.telnelia.cuxiaopeiyin.audio.player.PcmSource;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,PcmPlayer.Listener {
    /**
     * Local file requested for playback. If it ends in "pcm" the PCM engine plays it; any other
     * suffix is played through a private copy. downloadAndPlay overwrites it with the stored
     * download's path.
     */
    String targetPath;
    /**
     * Fallback local file, used when targetPath is invalid or missing; downloadAndPlay also
     * replaces it.
     */
    String cachedPath;
    /**
     * Used only when targetPath is not valid. preparePlayer then plays an existing non-empty local
     * copy if there is one, and otherwise streams this URL.
     */
    String remoteUrl;
    /**
     * Start offset handed to MediaPlayer.seekTo or Recorder.setOffset; it is reset to 0 before
     * every looping restart.
     */
    int seekPosition;
    /**
     * Set by "activity_destroy". While it is true, no UI events are posted and every completed
     * pass restarts playback.
     */
    boolean activityDestroyed;
    /**
     * 1 means the UI is attached and playback is single-pass with progress updates; any other
     * value, such as the 0 set by "activity_destroy", makes completions loop.
     */
    int playMode;
    /**
     * Path or URL last handed to an engine; the two seek events reuse it to build a new PCM
     * Recorder.
     */
    String dataSource;
    String uploadId;
    /**
     * Alternate file taken from the event's altPath. It replaces the playback source only after at
     * least one completed pass, and only with pendingDestroy and sourceUrl both true.
     */
    String nextPath;
    boolean pendingDestroy;
    private boolean sourceUrl;
    /**
     * Channel id and name for the notification channel created on Android O and later.
     */
    private String channelId = "serviceid";
    private String channelName = "servicename";
    /**
     * Makes onStartCommand register with RxBus once, and lets onDestroy unregister only after a
     * registration.
     */
    private volatile boolean busRegistered = false;
    private  Context appContext;
    private  NotificationManager notificationManager;
    /**
     * Binding always throws, so the service is driven only by start commands and bus events.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * Current MediaPlayer, or null between tracks; every callback compares its argument against
     * this field.
     */
    private MediaPlayer mediaPlayer;
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ignores callbacks from a player that has already been released and replaced.
        if (mp!=mediaPlayer){
            return;
        }
        // Releases the player and drops the reference, so the next preparePlayer call creates a
        // fresh instance.
        if (mediaPlayer != null) {
            isPlaying = false;
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        completionCount++;
        // After the first finished pass the private copy is deleted. The next preparePlayer call
        // then rebuilds it, and because completionCount is now above 0 it may build it from
        // nextPath.
        if (completionCount == 1) {
            FileUtils.delete(getSilentPath());
        }
        // In background or non-UI mode this loops by replaying from the start instead of notifying
        // anyone.
        if (activityDestroyed||playMode!=1) {
            seekPosition=0;
            selectPlaybackMode();
            return;
        }
        progressHandler.removeCallbacksAndMessages(null);
        RxBus.get().post("music", new MediaItem("play_mp3_completion"));
    }

    /**
     * Stops any PCM playback, resolves dataSource and starts asynchronous preparation; onPrepared
     * later seeks and starts the player.
     */
    private void preparePlayer() {
        if (pcmPlayer != null && pcmPlayer.isPlaying()) {
            pcmPlayer.stop();
            pcmPlayer = null;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // Local mode always reads the copy at getSilentPath. The copy is built only when it is
        // absent, so later passes reuse it until onCompletion deletes it after the first pass.
        if (localMode) {
            String silentPath = getSilentPath();
            File silentFile = new File(silentPath);
            if (!silentFile.exists()) {
                mixReady = false;
                // Switches to nextPath only after a completed pass with pendingDestroy and
                // sourceUrl set, and mixReady records that the copy came from nextPath. If the
                // copy did not appear, saveAudio rebuilds it from the normal source.
                if (pendingDestroy && completionCount > 0 && sourceUrl && FileUtils.exists(nextPath)) {
                    FileUtils.copy(nextPath, silentPath);
                    boolean exists = FileUtils.exists(silentPath);
                    if (!exists) {
                        saveAudio(silentPath);
                    } else {
                        mixReady = exists;
                    }
                } else {
                    saveAudio(silentPath);
                }
            }
            dataSource = silentPath;
        } else {
            // Prefers a non-empty file already stored at the URL's local path, and otherwise
            // streams the URL; the download starts in both cases.
            File file = new File(AppPaths.toLocalPath(remoteUrl));
            if (file.exists() && file.length() > 0) {
                dataSource = file.getAbsolutePath();
            } else {
                dataSource = remoteUrl;
            }
            downloadAndPlay();
        }
        try {
            // reset returns the reused player to the idle state so setDataSource is legal. Any
            // exception here is printed and reported to an attached UI; no prepared callback follows.
            mediaPlayer.reset();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setDataSource(dataSource);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            reportPrepareError();
        } catch (SecurityException e) {
            e.printStackTrace();
            reportPrepareError();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            reportPrepareError();
        } catch (IOException e) {
            e.printStackTrace();
            reportPrepareError();
        }
    }

    private void reportPrepareError() {
        isPlaying = false;
        if (!activityDestroyed && playMode == 1) {
            RxBus.get().post("music", new MediaItem("play_mp3_error"));
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Releases only the engine of the current mode, and clears progress ticks only in the
     * MediaPlayer branch.
     */
    private void releasePlayer() {
        if (pcmMode) {
            if (pcmPlayer != null) {
                pcmPlayer.stop();
                pcmPlayer = null;
            }

        } else {
            progressHandler.removeCallbacksAndMessages(null);
            if (mediaPlayer != null) {
                isPlaying = false;
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need the channel to exist before startForeground shows a
        // notification on it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel
                    (channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = createNotification();
        startForeground(1, notification);
        // The silent player is created and set to loop here, but it starts only from
        // onStartCommand.
        silentPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silent);
        // create answers null when the clip cannot be prepared; the service then runs without
        // the silent loop.
        if (silentPlayer == null) {
            return;
        }
        silentPlayer.setLooping(true);
    }
    private Notification createNotification() {
        // The notification sound refers to a raw resource of this package by its numeric id.
        Uri  attentionUri = Uri.parse("android.resource://" +
                appContext.getPackageName() + "/2131558405");
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.logo)
                .setSound(attentionUri)
                .setContentTitle("促销广告配音")
                .setContentText("正在运行中");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        return builder.build();
    }

    private MediaPlayer silentPlayer;
    /**
     * Called on a ThreadPool thread on every start command; calling start on a player that is
     * already running just keeps it playing.
     */
    private void startBackgroundMusic() {
        if (silentPlayer != null) {
            Log.d("ZTY","启动后台播放音乐");
            silentPlayer.start();
        }

    }

    /**
     * Set to true only in onPrepared after start, and cleared whenever the MediaPlayer is torn
     * down; progress ticks and isCurrentlyPlaying depend on it.
     */
    boolean isPlaying=false;
    /**
     * selectPlaybackMode sets these two flags together: PCM (pcmMode true, localMode false), local
     * file (false, true) or remote URL (false, false).
     */
    boolean localMode = true;
    boolean pcmMode = false;
    /**
     * Message 1 posts the position as "update_seekbar" and reschedules itself every 200 ms. Once a
     * check fails the chain ends, so onPlayStart must send a new message to restart it.
     */
    Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (!activityDestroyed && playMode == 1) {
                    if (pcmMode) {
                        if (pcmPlayer != null) {
                            MediaItem mediaItem = new MediaItem("update_seekbar");
                            mediaItem.position = pcmPlayer.getCurrentPosition();
                            RxBus.get().post("music", mediaItem);
                            Message mes = progressHandler.obtainMessage(1);
                            progressHandler.sendMessageDelayed(mes, 200);
                        }
                    } else {
                        if (mediaPlayer != null&&isPlaying) {
                            MediaItem mediaItem = new MediaItem("update_seekbar");
                            mediaItem.position = mediaPlayer.getCurrentPosition();
                            RxBus.get().post("music", mediaItem);
                            Message mes = progressHandler.obtainMessage(1);
                            progressHandler.sendMessageDelayed(mes, 200);
                        }
                    }
                }
            }
            return false;
        }
    });


    // Downloads the remote audio and registers the stored copy as the song's file
    private void downloadAndPlay() {
        // Without a URL there is nothing to download.
        if (FileUtils.isEmpty(remoteUrl)) {
            return;
        }

        try {
            // Each download is saved as "play.mp3" in the base directory, overwriting the previous
            // one.
            DownloadManager.getInstance().download(new URL(remoteUrl), AppPaths.getBaseDir(), "play.mp3", new DownloadManager.DownloadCallback() {
                @Override
                public void onSuccess(File file) {
                    String targetPath;
                    // The PlayConfig flag picks the stored form. If it is true, the download is
                    // copied as a dot-prefixed ".mp3"; otherwise AudioConverter.copy writes a
                    // ".mykj" file. Both names use epoch seconds, so two downloads in the same
                    // second get the same name.
                    boolean playing = PlayConfig.getInstance(MyApplication.getContext()).isPlaying();
                    if (playing) {
                        targetPath = AppPaths.getMixDir() + "." + System.currentTimeMillis() / 1000 + "" + "mix.mp3";
                        FileUtils.copy(AppPaths.getBaseDir() + "play.mp3", targetPath);
                    } else {
                        targetPath = AppPaths.getMixDir() + System.currentTimeMillis() / 1000 + "" + "mix.mykj";
                        AudioConverter.copy(AppPaths.getBaseDir() + "play.mp3", targetPath);
                    }
                    // Both paths are pointed at the stored copy so that later restarts and
                    // saveAudio use it. The copy is then registered as the song for uploadId, and
                    // the UI is asked to refresh.
                    cachedPath = targetPath;
                    PlayerService.this.targetPath = targetPath;
                    Logger.d("uploadId = " + uploadId);
                    WorkRecord song = MusicController.getInstance(appContext).createSong(uploadId);
                    song.path = targetPath;
                    song.url = targetPath;
                    MusicController.getInstance(appContext).startPlay(song);
                    RxBus.get().post("music", new MediaItem("refresh_data"));
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * targetPath takes priority over remoteUrl. The suffix test has no dot, so "a.pcm" goes to the
     * PCM engine and "a.mp3" to the MediaPlayer. If neither path is valid nothing starts, and the
     * flags keep their old values.
     */
    private void selectPlaybackMode() {
        if (FileUtils.isValid(targetPath)) {
            if (targetPath.endsWith("pcm")) {
                pcmMode = true;
                localMode = false;
                playPcm();
            } else {
                pcmMode = false;
                localMode = true;
                preparePlayer();
            }
        } else {
            if (FileUtils.isValid(remoteUrl)) {
                pcmMode = false;
                localMode = false;
                preparePlayer();
            }
        }
    }

    /**
     * Set by a "stop_play" event; once it is true, onDestroy no longer starts the service again.
     */
    boolean stopRequested = false;
    @Override
    public void onDestroy() {
        // Tears down the foreground notification, the silent player and the active engine before
        // deciding whether to start again. On Android O and later the restart uses
        // startForegroundService, which onCreate answers by calling startForeground.
        stopForeground(true);
        stopSelf();
        stopBackground();
        releasePlayer();
        progressHandler.removeCallbacksAndMessages(null);
        if (!stopRequested) {
            Intent restartService = new Intent(getApplicationContext(),
                    PlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(restartService);
            } else {
                startService(restartService);
            }
        }
        if (busRegistered) {
            RxBus.get().unregister(this);
            busRegistered = false;
        }
        super.onDestroy();
    }



    /**
     * For the MediaPlayer both the local flag and the player's own state must be true, so a player
     * that is preparing or has been torn down counts as not playing.
     */
    private boolean isCurrentlyPlaying() {
        if (pcmMode) {
            return pcmPlayer != null && pcmPlayer.isPlaying();
        } else {
            return mediaPlayer != null && isPlaying && mediaPlayer.isPlaying();
        }
    }


    private PcmPlayer pcmPlayer;
    /**
     * Drops any MediaPlayer, then starts PCM playback from the resolved source at seekPosition.
     */
    private void playPcm() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (pcmPlayer == null) {
            pcmPlayer = new PcmPlayer();
            pcmPlayer.prepare(this);
        }
        // If PCM is already playing, a call here stops it and does not restart it.
        if (pcmPlayer.isPlaying()) {
            pcmPlayer.stop();
            return;
        }
        if (FileUtils.isValid(targetPath)) {
            if (FileUtils.exists(targetPath)) {
                // Uses nextPath only after a completed pass with pendingDestroy and sourceUrl set,
                // and only if it exists and ends in ".pcm". In every other case an existing
                // targetPath is used, and cachedPath replaces a missing or invalid targetPath.
                if (pendingDestroy) {
                    if (completionCount > 0 && sourceUrl) {
                        if (FileUtils.exists(nextPath)) {
                            if (nextPath.endsWith(".pcm")) {
                                dataSource = nextPath;
                                mixReady = true;
                            } else {
                                File file = new File(targetPath);
                                if (file.exists()) {
                                    dataSource = targetPath;
                                }
                            }
                        } else {
                            File file = new File(targetPath);
                            if (file.exists()) {
                                dataSource = targetPath;
                            }
                        }
                    } else {
                        File file = new File(targetPath);
                        if (file.exists()) {
                            dataSource = targetPath;
                        }
                    }
                } else {
                    File file = new File(targetPath);
                    if (file.exists()) {
                        dataSource = targetPath;
                    }
                }
            } else {
                dataSource = cachedPath;
            }
        } else {
            dataSource = cachedPath;
        }
        // "loop_status" is posted on "refresh" before every PCM start, including looping restarts.
        RxBus.get().post("refresh", new BusEvent("loop_status"));
        try {
            // The Recorder is built with the same fixed arguments 16000, 1, 16 here and in both
            // seek events.
            PcmSource recorder = new PcmSource(dataSource, 16000, 1, 16);
            recorder.seekTo(seekPosition);
            pcmPlayer.play(recorder);
        } catch (Exception e) {
            Toast.makeText(appContext, "播放错误", Toast.LENGTH_LONG).show();
        }
    }

    private String getSilentPath() {
        // The private playback copy sits beside the downloaded "play.mp3" but has a leading dot,
        // so the two never share a file.
        return AppPaths.getBaseDir() + ".play.mp3";
    }
    /**
     * Besides stopping the silent loop, this also releases the MediaPlayer.
     */
    private void stopBackground(){
        if (silentPlayer!=null){
            Log.d("ZTY","关闭后台播放音乐");
            silentPlayer.stop();
            silentPlayer.release();
            silentPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * True when the current source came from nextPath; it is sent to the UI with "play_start".
     */
    private boolean mixReady;
    /**
     * Counts finished MediaPlayer passes; "play_music_pcm" resets it unless the same paths are
     * requested again with a nonzero playMode.
     */
    int completionCount = 0;

    // 织留音频副本
    private void saveAudio(String path) {
        try {
            // An mp3 source is copied byte for byte and any other source goes through
            // AudioConverter.convert. The cachedPath fallback writes to getSilentPath, which is
            // also the path preparePlayer passes in.
            if (FileUtils.isValid(targetPath) && FileUtils.exists(targetPath)) {
                if (targetPath.endsWith("mp3")) {
                    FileUtils.copy(targetPath, path);
                } else {
                    AudioConverter.convert(targetPath, path);
                }
            } else {
                if (FileUtils.exists(cachedPath)) {
                    if (cachedPath.endsWith("mp3")) {
                        FileUtils.copy(cachedPath, getSilentPath());
                    } else {
                        AudioConverter.convert(cachedPath, getSilentPath());
                    }
                } else {
                    // With no source file it returns early and leaves dataSource unchanged.
                    Toast.makeText(appContext, "文件丢失", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {
            // If conversion throws, the source bytes are copied without conversion.
            if (FileUtils.isValid(targetPath) && FileUtils.exists(targetPath)) {
                FileUtils.copy(targetPath, path);
            } else {
                FileUtils.copy(cachedPath, path);
            }
        }
        dataSource = path;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp!=mediaPlayer){
            return true;
        }
        if (mediaPlayer != null) {
            isPlaying = false;
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (!activityDestroyed && playMode == 1) {
            RxBus.get().post("music", new MediaItem("play_mp3_error"));
            progressHandler.removeCallbacksAndMessages(null);
        }
        return false;
    }


    @Subscribe(tags = {@Tag("refresh")}, thread = EventThread.MAIN_THREAD)
    public void onMusicEvent(BusEvent message) {
        // Only "stop_play" is handled on the "refresh" tag.
        switch (message.code) {
            case "stop_play":
                stopRequested = true;
                break;
        }
    }

    //playMode = 1 activityDestroyed = false
    @Override
    public void onPlayStarted() {
        if (!activityDestroyed) {
            if (playMode == 1) {
                MediaItem item = new MediaItem("play_start");
                item.mixReady = mixReady;
                if (pcmMode) {
                    item.duration = pcmPlayer.getDuration();
                    item.position = pcmPlayer.getCurrentPosition();
                } else {
                    item.duration = mediaPlayer.getDuration();
                    item.position = mediaPlayer.getCurrentPosition();
                }
                RxBus.get().post("music", item);
                progressHandler.removeMessages(1);
                progressHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onPlayStopped() {
        if (!activityDestroyed && playMode == 1) {
            if (pcmPlayer != null) {
                MediaItem item = new MediaItem("play_stop");
                // A position at or past the end is reported as 0; for example 5000 of 5000 becomes
                // 0, so the next play starts from the beginning.
                if (pcmPlayer.getCurrentPosition() < pcmPlayer.getDuration()) {
                    item.position = pcmPlayer.getCurrentPosition();
                } else {
                    item.position = 0;
                }
                RxBus.get().post("music", item);
                progressHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onPlayPaused() {

    }

    @Override
    public void onPlayCompleted() {
        if (!activityDestroyed && playMode == 1) {
            RxBus.get().post("music", new MediaItem("play_finish"));
        } else {
            seekPosition = 0;
            pcmPlayer = null;
            selectPlaybackMode();
        }
    }

    @Subscribe(tags = {@Tag("music")}, thread = EventThread.MAIN_THREAD)
    public void onPlayEvent(MediaItem message) {
        switch (message.type) {
            // activityDestroyed = true
            case "activity_destroy":
                // Switches to background looping; pendingDestroy enables the nextPath switch after
                // the next completed pass.
                activityDestroyed = true;
                playMode = 0;
                pendingDestroy = true;
                progressHandler.removeCallbacksAndMessages(null);
                break;
            case "pause_music_pcm":
                // Pausing releases the engine completely; resuming goes through a new
                // "play_music_pcm".
                releasePlayer();
                break;

            case "lrc_click":
                seekPosition = message.position;
                // PCM seeks rebuild the Recorder 200 before the requested position, and
                // seekPosition keeps that lower value; for example 3000 becomes 2800. Without a
                // MediaPlayer a full prepare runs, and onPrepared applies the seek.
                if (pcmMode) {
                    if (pcmPlayer == null) {
                        pcmPlayer = new PcmPlayer();
                        pcmPlayer.prepare(this);
                    }
                    pcmPlayer.pause();
                    try {
                        seekPosition -= 200;
                        PcmSource recorder = new PcmSource(dataSource, 16000, 1, 16);
                        recorder.seekTo(seekPosition);
                        pcmPlayer.play(recorder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(seekPosition);
                    } else {
                        preparePlayer();
                    }
                }
                break;
            case "stop_music_pcm":
                // Releases the PCM player and tells the UI with "reset_music".
                if (pcmPlayer != null) {
                    RxBus.get().post("music", new MediaItem("reset_music"));
                    progressHandler.removeCallbacksAndMessages(null);
                    pcmPlayer.release();
                    pcmPlayer = null;
                }
                break;

            case "stop_tracking_touch":
                // Same as "lrc_click", but the PCM path stops instead of pausing and applies no
                // 200 offset.
                seekPosition = message.position;
                if (pcmMode) {
                    if (pcmPlayer != null) {
                        pcmPlayer.stop();
                    }
                    if (pcmPlayer == null) {
                        pcmPlayer = new PcmPlayer();
                        pcmPlayer.prepare(this);
                    }
                    try {
                        PcmSource recorder = new PcmSource(dataSource, 16000, 1, 16);
                        recorder.seekTo(seekPosition);
                        pcmPlayer.play(recorder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(seekPosition);
                    } else {
                        preparePlayer();
                    }
                }

                break;
            case "play_music_pcm":
                boolean b;
                // b is true only when the request names the same three paths as the current ones
                // and at least one of targetPath and localPath is valid.
                if (FileUtils.isValid(message.path) || FileUtils.isValid(message.localPath)) {
                    b = TextUtils.equals(targetPath, message.path)
                            && TextUtils.equals(cachedPath, message.localPath)
                            && TextUtils.equals(nextPath, message.altPath);
                } else {
                    b = false;
                }
                // If the same PCM request arrives while looping in the background and playback is
                // still running, the UI is reattached without a restart, and onPlayStart reports
                // the current position.
                if (message.pcmMode && b && playMode == 0) {
                    if (isCurrentlyPlaying()) {
                        playMode = message.playMode;
                        activityDestroyed = false;
                        pendingDestroy = message.pendingDestroy;
                        sourceUrl = message.sourceUrl;
                        onPlayStarted();
                        return;
                    }
                }


                // Otherwise playback restarts fully: the old engine is stopped and every field is
                // replaced from the request.
                progressHandler.removeCallbacksAndMessages(null);
                releasePlayer();
                targetPath = message.path;
                nextPath = message.altPath;
                cachedPath = message.localPath;
                remoteUrl = message.url;
                seekPosition = message.position;
                uploadId = message.uploadId;

                playMode = message.playMode;
                activityDestroyed = false;
                pendingDestroy = message.pendingDestroy;
                sourceUrl = message.sourceUrl;
                mixReady = false;
                if (!b || playMode == 0) {
                    completionCount = 0;
                }
                // Deletes the private copy so that preparePlayer rebuilds it from the new paths.
                File playFile = new File(getSilentPath());
                if (playFile.exists()) {
                    playFile.delete();
                }
                selectPlaybackMode();
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset is applied before start, and only when it is positive.
        if (mp!=mediaPlayer){
            return;
        }
        if (seekPosition > 0) {
            mediaPlayer.seekTo(seekPosition);
        }
        mediaPlayer.start();
        isPlaying = true;
        onPlayStarted();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registers once per instance. The silent loop is started on a pool thread on every start
        // command, and the superclass result is returned unchanged.
        if (!busRegistered) {
            RxBus.get().register(this);
            busRegistered = true;
        }
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                startBackgroundMusic();
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }
}
