/*
 * Records microphone audio into numbered PCM segment files, driven by RecordCommand messages on the
 * RxBus "record" tag. Action 1 sets up the shared IdealRecorder for 16 kHz mono 16-bit audio and
 * starts segment 0. Action 2 records again into the file for the segment index carried by the
 * event. Action 3 calls stopRecording. Each chunk of samples captured during recording is posted
 * back onto the bus as an AudioDataEvent. The registered flag pairs the bus call in the first
 * onStartCommand with the one in onDestroy.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;

import com.telnelia.cuxiaopeiyin.bl.common.AppPaths;
import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import tech.oom.idealrecorder.IdealRecorder;
import tech.oom.idealrecorder.StatusListener;

public class RecordService extends Service {
    /**
     * Replaced with the full segment path every time startRecording runs.
     */
    private String currentFileName = "synthesizer";
    /**
     * Picks the segment file name; initRecorder resets it to 0 and action 2 sets it from the
     * event.
     */
    private int segmentIndex = 0;
    /**
     * Set on the first onStartCommand and cleared in onDestroy, so repeated starts make the bus
     * call only once and onDestroy makes its call only after that one.
     */
    private volatile boolean registered = false;

    /**
     * Null until initRecorder runs; startRecording reads it without a check, so action 1 must
     * arrive before action 2.
     */
    private IdealRecorder recorder;
    private IdealRecorder.RecordConfig audioFormat;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void beginRecording(){
        FileUtils.createDir(AppPaths.getRecordDir());
        startRecording();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8.0 on, a notification needs a channel, so low-importance channel "1" is
        // created before the notification is built with that id and the service enters the
        // foreground; older versions run it as a plain service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("1", "peiyin", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, "1").build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {

        stopRecording();
        super.onDestroy();
        if (registered) {
            RxBus.get().unregister(this);
            registered = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    @Subscribe(
            thread = EventThread.MAIN_THREAD,
            tags = {
                    @Tag("record")
            }
    )
    public void onRecordEvent(RecordCommand event) {
        switch (event.getAction()) {
            case 1://开始录音
                initRecorder();
                // The record directory is created before the first segment file is written into
                // it.
                beginRecording();
                break;
            case 3://停止录音
                stopRecording();
                break;
            case 2://重新录音
                // Reuses the recorder and config from action 1; an index of 2 writes to the record
                // directory path followed by "2.pcm".
                segmentIndex=event.getValue();
                startRecording();
                break;
            default:
                break;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!registered) {
            RxBus.get().register(this);
            registered = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * 停止录制
     */
    public void stopRecording() {
        // Null when no start event has arrived, so a stop before any start does nothing.
        if (recorder != null) {
            recorder.stop();
        }
    }

    /**
     * 开始录制
     */
    public void startRecording() {
        // The segment index is appended straight to the directory path, e.g. index 0 gives the
        // record dir followed by "0.pcm".
        currentFileName = AppPaths.getRecordDir() + segmentIndex + ".pcm";
        recorder.setRecordFilePath(currentFileName);
        recorder.setRecordConfig(audioFormat);
        recorder.setMaxRecordTime(Integer.MAX_VALUE);
        recorder.setVolumeInterval(200);
        recorder.setStatusListener(new StatusListener() {


            @Override
            public void onRecordData(short[] data, int size) {
                // The posted event reuses the same "record" tag this service listens on, carrying
                // the sample array and its valid length.
                RxBus.get().post("record", new AudioDataEvent(data, size));
            }
        });
        recorder.start();
    }

    /**
     * 初始化录制参数
     */
    public void initRecorder() {
        // 麦克风，16kHz采样率，单声道，16bit PCM
        recorder = IdealRecorder.getInstance();
        final IdealRecorder.RecordConfig audioFormat = new IdealRecorder.RecordConfig(
                MediaRecorder.AudioSource.MIC,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The local config is copied into the field so that later restarts through action 2 reuse
        // the same format.
        this.audioFormat = audioFormat;
        segmentIndex = 0;
    }
}
