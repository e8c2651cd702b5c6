/*
 * Plays raw PCM through android.media.AudioTrack on its own thread. play(source) starts from the
 * source's seek position; pause and stop end the thread (pause keeps the position, stop resets
 * it), and release also frees the track. The listener hears start, pause, stop and completion from
 * the playback thread, and a data listener gets each chunk as it is written.
 */
package com.telnelia.cuxiaopeiyin.audio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.telnelia.cuxiaopeiyin.bl.common.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PCM 播放器
 */
public class PcmPlayer {

    /**
     * Playback events, called on the playback thread.
     */
    public interface Listener {
        default void onPlayStarted() {
        }

        default void onPlayPaused() {
        }

        default void onPlayStopped() {
        }

        default void onPlayCompleted() {
        }

        default void onError(String msg) {
        }

        default void onData(byte[] data) {
        }

        default void onExportDone() {
        }
    }

    private Listener listener;
    private Listener dataListener;
    private volatile AudioTrack audioTrack;
    private PcmSource source;
    private Thread thread;
    private volatile boolean playing;
    /** Stop flag of the running thread; each play gets its own. */
    private AtomicBoolean stopRequested = new AtomicBoolean();
    private volatile int positionMs;
    private volatile int durationMs;

    public PcmPlayer() {
    }

    public PcmPlayer(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the listener that hears the playback events.
     */
    public void prepare(Listener listener) {
        this.listener = listener;
    }

    /**
     * Plays a 16 kHz mono 16-bit PCM file; dataListener gets the written chunks.
     */
    public void play(String path, Listener dataListener) {
        this.dataListener = dataListener;
        play(new PcmSource(path, 16000, 1, 16));
    }

    public synchronized void play(final PcmSource pcmSource) {
        halt();
        source = pcmSource;
        durationMs = pcmSource.getDuration();
        positionMs = pcmSource.getOffsetMillis();
        try {
            pcmSource.open();
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(e.getMessage());
            }
            return;
        }
        AudioTrack track = track(pcmSource);
        if (track == null) {
            pcmSource.close();
            if (listener != null) {
                listener.onError("AudioTrack");
            }
            return;
        }
        final AtomicBoolean stop = new AtomicBoolean();
        stopRequested = stop;
        playing = true;
        final Listener events = listener;
        final Listener data = dataListener;
        thread = new Thread(() -> run(track, pcmSource, events, data, stop), "PcmPlayer");
        thread.start();
    }

    private void run(AudioTrack track, PcmSource pcmSource, Listener events, Listener data, AtomicBoolean stop) {
        byte[] buffer = new byte[4096];
        int bytesPerSecond = pcmSource.bytesPerSecond();
        long written = 0;
        int start = positionMs;
        boolean completed = false;
        try {
            track.play();
            if (events != null) {
                events.onPlayStarted();
            }
            int read;
            while (!stop.get() && (read = pcmSource.read(buffer)) > 0) {
                track.write(buffer, 0, read);
                written += read;
                positionMs = start + (int) (written * 1000L / bytesPerSecond);
                if (data != null) {
                    byte[] chunk = new byte[read];
                    System.arraycopy(buffer, 0, chunk, 0, read);
                    data.onData(chunk);
                }
            }
            completed = !stop.get();
        } catch (IOException | IllegalStateException e) {
            Logger.e(e);
            if (events != null) {
                events.onError(String.valueOf(e.getMessage()));
            }
        } finally {
            pcmSource.close();
            try {
                track.stop();
            } catch (IllegalStateException e) {
                // not playing
            }
            track.release();
            if (audioTrack == track) {
                audioTrack = null;
                playing = false;
            }
        }
        if (completed) {
            positionMs = durationMs;
            if (events != null) {
                events.onPlayCompleted();
            }
        }
    }

    private AudioTrack track(PcmSource pcmSource) {
        int channel = pcmSource.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int encoding = pcmSource.getBits() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int min = AudioTrack.getMinBufferSize(pcmSource.getSampleRate(), channel, encoding);
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, pcmSource.getSampleRate(), channel, encoding,
                    Math.max(min, 4096), AudioTrack.MODE_STREAM);
            return audioTrack;
        } catch (IllegalArgumentException e) {
            Logger.e(e);
            return null;
        }
    }

    /**
     * Ends the playback thread and waits for it.
     */
    private void halt() {
        Thread running = thread;
        stopRequested.set(true);
        playing = false;
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Stops and keeps the position; play a source sought there to go on.
     */
    public synchronized void pause() {
        boolean wasPlaying = playing;
        halt();
        if (wasPlaying && listener != null) {
            listener.onPlayPaused();
        }
    }

    public synchronized void stop() {
        boolean wasPlaying = playing;
        halt();
        positionMs = 0;
        if (wasPlaying && listener != null) {
            listener.onPlayStopped();
        }
    }

    public synchronized void release() {
        halt();
        dataListener = null;
        source = null;
    }

    /**
     * Played position in milliseconds.
     */
    public int getCurrentPosition() {
        return positionMs;
    }

    /**
     * Length of the current source in milliseconds.
     */
    public int getDuration() {
        return durationMs;
    }

    /**
     * Milliseconds of PCM data of the given size at bits per sample and sampleRate (mono).
     */
    public static long getDuration(long bytes, int bits, int sampleRate) {
        return bytes * 1000L / ((long) sampleRate * bits / 8);
    }

    public static long getFileDuration(File file, int bits, int sampleRate) {
        return file == null ? 0 : getDuration(file.length(), bits, sampleRate);
    }
}
