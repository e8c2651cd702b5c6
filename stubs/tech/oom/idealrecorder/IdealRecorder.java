/*
 * Stand-in for IdealRecorder (com.github.ideastudios:IdealRecorder), tech.oom.idealrecorder.IdealRecorder:
 * records through android.media.AudioRecord on its own thread, hands each buffer to the
 * StatusListener and writes the samples to the record file as headerless 16-bit little-endian PCM
 * (the app names its segments ".pcm" and reads them as raw PCM). The volume interval is kept but
 * no volume callback is made, as no caller listens for one.
 */
package tech.oom.idealrecorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class IdealRecorder {

    public static final int ERROR_PERMISSION = 1;

    public static final int ERROR_RECORD = 2;

    private static final IdealRecorder INSTANCE = new IdealRecorder();

    private Context context;

    private String recordFilePath;

    private RecordConfig config = new RecordConfig(MediaRecorder.AudioSource.MIC, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    private long maxRecordTime = 6000;

    private long volumeInterval = 200;

    private StatusListener statusListener;

    private volatile boolean recording;

    private Thread thread;

    public static IdealRecorder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public IdealRecorder setRecordFilePath(String path) {
        this.recordFilePath = path;
        return this;
    }

    public IdealRecorder setRecordConfig(RecordConfig config) {
        this.config = config;
        return this;
    }

    public IdealRecorder setMaxRecordTime(long maxRecordTime) {
        this.maxRecordTime = maxRecordTime;
        return this;
    }

    public IdealRecorder setVolumeInterval(long interval) {
        this.volumeInterval = interval;
        return this;
    }

    public IdealRecorder setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    /**
     * False when already recording or the microphone permission is missing.
     */
    public boolean start() {
        if (recording) {
            return false;
        }
        StatusListener listener = statusListener;
        if (context != null && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.onRecordError(ERROR_PERMISSION, "no RECORD_AUDIO permission");
            }
            return false;
        }
        recording = true;
        RecordConfig config = this.config;
        String path = recordFilePath;
        long maxTime = maxRecordTime;
        thread = new Thread(() -> record(config, path, maxTime, listener), "IdealRecorder");
        thread.start();
        return true;
    }

    public void stop() {
        recording = false;
        Thread thread = this.thread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.thread = null;
    }

    private void record(RecordConfig config, String path, long maxTime, StatusListener listener) {
        int channels = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat),
                config.sampleRate * channels / 10 * 2);
        AudioRecord audioRecord = null;
        RandomAccessFile file = null;
        try {
            audioRecord = new AudioRecord(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, bufferSize);
            audioRecord.startRecording();
            if (path != null) {
                file = new RandomAccessFile(path, "rw");
                file.setLength(0);
            }
            short[] buffer = new short[bufferSize / 2];
            byte[] bytes = new byte[bufferSize];
            long started = System.currentTimeMillis();
            long samples = 0;
            // Recording ends at the time limit or on stop() with no callback, and only
            // onRecordData and onRecordError are ever called, while IdealRecorder tells its
            // listener when recording starts and stops and when the file is saved.
            while (recording && System.currentTimeMillis() - started < maxTime) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IOException("AudioRecord.read returned " + read);
                }
                if (listener != null) {
                    listener.onRecordData(buffer, read);
                }
                if (file != null) {
                    for (int i = 0; i < read; i++) {
                        bytes[i * 2] = (byte) buffer[i];
                        bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
                    }
                    file.write(bytes, 0, read * 2);
                }
                // A real microphone delivers data in real time; keep that pace when a source
                // answers faster (as Robolectric's AudioRecord does).
                samples += read;
                long due = started + samples * 1000 / ((long) config.sampleRate * channels);
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onRecordError(ERROR_RECORD, String.valueOf(e.getMessage()));
            }
        } finally {
            recording = false;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException ignored) {
                    // never started
                }
                audioRecord.release();
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                    // nothing left to save
                }
            }
        }
    }

    public static class RecordConfig {

        final int audioSource;

        final int sampleRate;

        final int channelConfig;

        final int audioFormat;

        public RecordConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }
}
