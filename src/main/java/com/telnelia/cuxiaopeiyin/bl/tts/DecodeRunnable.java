/*
 * Decodes an MP3 file to raw PCM and, when the source isn't 16 kHz mono, converts the output to 16
 * kHz. run first checks the input's MD5 against the expected value, then decodeMp3 parses the MP3
 * info, decodes into the output path and calls resample if needed, which adds WAV headers through
 * addWavHeader before handing files to AudioResample. Results go to OnAudioRunListener with codes
 * such as ERR_NO_SPACE or ERR_DECODE. cancel sets a flag checked between steps; once set, no
 * further callbacks are delivered and partial output is deleted.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import android.os.Environment;
import android.os.Handler;

import com.telnelia.cuxiaopeiyin.bl.common.FileUtils;
import com.iflytts.codec.AudioResample;
import com.iflytts.codec.Mp3Decoder;
import com.iflytts.codec.Mp3Info;
import com.iflytts.codec.Mp3InfoReader;
import com.iflytts.codec.WavHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import java.security.MessageDigest;
import java.util.Locale;

public class DecodeRunnable implements Runnable {

    public static final int ERR_NORMAL = -1;

    public static final int ERR_NO_SPACE = -2;

    public static final int ERR_INVALID = -3;

    public static final int ERR_DECODE = -4;

    /**
     * Callbacks are made on the thread running run(); progress is reported as a value out of 100.
     */
    public interface OnAudioRunListener {

        void onRunProgress(int progress, int max, int type);

        void onRunComplete(String wavePath, int type);

        void onRunError(int code, int type);

    }


    private Mp3Decoder mWrapper;

    private String mInPath;

    private String mOutPath;

    private OnAudioRunListener mListener;

    private boolean mNotifyProgress = false;

    private Handler mHandler = null;

    /**
     * Set by cancel, or by addWavHeader when storage is short; checked between steps and
     * suppresses every callback.
     */
    private volatile boolean mCancel = false;

    private Mp3Info mp3Infos;

    private int mType;

    /**
     * Expected checksum of the input; null skips the comparison.
     */
    private String md5;

    public DecodeRunnable(String inPath, String outPath,
                          OnAudioRunListener listener,String md5) {
        mInPath = inPath;
        mOutPath = outPath;
        mListener = listener;
        this.md5 = md5;
    }


    private void decodeMp3() {
        try {
            File mp3File = new File(mInPath);
            Mp3InfoReader reader = new Mp3InfoReader();
            mp3Infos = reader.parse(mp3File);
            // A null result means the file couldn't be parsed as MP3.
            if (mp3Infos == null) {
                notifyError(ERR_INVALID);
                return;
            }
            if (mCancel) {
                return;
            }

            notifyProgress(5);
            mWrapper = new Mp3Decoder();
            FileOutputStream outStm = new FileOutputStream(mOutPath);
            FileInputStream inStm = new FileInputStream(mp3File);
            mWrapper.setInput(inStm);
            mWrapper.setOutput(outStm);
            int ret = -1;
            if (mNotifyProgress) {
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
            ret = mWrapper.decode();
            if (mCancel) {
                FileUtils.deleteFile(mOutPath);
                return;
            } else {

                if (ret == 0) {
                    // Output is left as is only for 16000 Hz mono; e.g. 44100 Hz stereo and 16000
                    // Hz stereo both go through resample.
                    if (mp3Infos.getSampleRate() != 16000 || mp3Infos.getChannels() != 1) {
                        ret = resample();
                    }
                    if (ret == 0) {
                        notifyComplete();
                    } else {
                        // A failed resample leaves no partial file at the output path.
                        FileUtils.deleteFile(mOutPath);
                        notifyError(ERR_DECODE);
                        return;
                    }
                } else if (!mCancel) {
                    notifyError(ERR_NORMAL);
                }

                if (!mCancel) {
                    mWrapper.release();
                    // Released here, so the finally block does not flush and release it again.
                    mWrapper = null;
                }
            }
        } catch (IOException e) {
            // Out-of-space is told apart from other I/O failures only by the exception message
            // text.
            if (e.getMessage() != null
                    && e.getMessage().toLowerCase(Locale.ROOT).contains("no space left on device")) {
                notifyError(ERR_NO_SPACE);
            } else {
                notifyError(ERR_NORMAL);
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(ERR_NORMAL);
        } finally {
            // Flushes and releases the decoder on every exit path; errors here are ignored.
            try {
                if (mWrapper != null) {
                    mWrapper.flush();
                    mWrapper.release();
                    mWrapper = null;
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    private int resample() {
        // Resampled data is written beside the output and renamed over it on success.
        String dstPath = mOutPath + ".resample";
        FileOutputStream outStm = null;
        FileInputStream inStm = null;
        FileOutputStream outRstm = null;
        int ret = 0;
        try {

            if (mp3Infos.getChannels() == 1) {
                addWavHeader(mOutPath);
                ret = AudioResample.resampleMono(mOutPath, 16000, dstPath);
            } else {

                // Stereo data is split into two mono files because resampleStereo takes the
                // channels as separate files.
                String leftPath = (mOutPath + ".left");

                String rightPath = (mOutPath + ".right");

                byte[] buffer = new byte[40960];
                byte[] outLeft = new byte[20480];
                byte[] outRight = new byte[20480];

                inStm = new FileInputStream(mOutPath);
                outStm = new FileOutputStream(leftPath);
                outRstm = new FileOutputStream(rightPath);

                int read = inStm.read(buffer);
                do {
                    // The decoded data is 16-bit interleaved stereo, so each 4-byte frame holds 2
                    // left bytes then 2 right bytes; a full 40960-byte read gives 10240 frames and
                    // 20480 bytes per channel.
                    int cnt = read / 4;
                    int lhalf = read / 2;
                    for (int i = 0; i < cnt; i++) {
                        outLeft[i * 2] = buffer[i * 4];
                        outLeft[i * 2 + 1] = buffer[i * 4 + 1];

                        outRight[i * 2] = buffer[i * 4 + 2];
                        outRight[i * 2 + 1] = buffer[i * 4 + 3];
                    }

                    outStm.write(outLeft, 0, lhalf);
                    outRstm.write(outRight, 0, lhalf);
                    read = inStm.read(buffer);
                } while (read > 0 && !mCancel);

                addWavHeader(leftPath);
                addWavHeader(rightPath);

                if (!mCancel) {
                    ret = AudioResample.resampleStereo(leftPath, rightPath, 16000, dstPath);
                }
                outStm.close();
                outRstm.close();
                inStm.close();
                File f = new File(leftPath);
                if (f.exists()) {
                    f.delete();
                }
                f = new File(rightPath);
                if (f.exists()) {
                    f.delete();
                }
            }

            // On success the original PCM is replaced by the 16 kHz result, so the output path
            // names the final file.
            if (ret == 0 && !mCancel) {
                File removeFile = new File(mOutPath);
                File renameDstFile = new File(dstPath);
                removeFile.delete();
                renameDstFile.renameTo(removeFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = -1;
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        } finally {
            try {
                if (inStm != null) {
                    inStm.close();
                }

                if (outStm != null) {
                    outStm.close();
                }

                if (outRstm != null) {
                    outRstm.close();
                }

                // On cancel both the output and the resample target are removed.
                if (mCancel) {
                    File f = new File(mOutPath);
                    if (f.exists()) {
                        f.delete();
                    }
                    f = new File(dstPath);
                    if (f.exists()) {
                        f.delete();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void addWavHeader(String pcmPath) throws Exception {
        byte[] buffer = new byte[40960];
        int read;
        File ori = new File(pcmPath);


        long freeCacheSize = FileUtils.getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
        long pcmSize = ori.length();
        // The extra 44 bytes cover the WAV header written ahead of the PCM data.
        if (freeCacheSize <= pcmSize + 44) {
            notifyError(ERR_NO_SPACE);
            // Setting the cancel flag after notifying stops the remaining steps and suppresses
            // later callbacks.
            mCancel = true;
            return;
        }

        FileInputStream stmInput = new FileInputStream(pcmPath);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(pcmPath + ".wav", "rw");
            int pcmLen = (int) pcmSize;
            // Writes a 16-bit header with the source sample rate into a new .wav file, after which
            // the PCM is appended.
            WavHeader.writeWavHeader(raf, pcmLen, 1, mp3Infos.getSampleRate(), 16);

            read = stmInput.read(buffer);
            while (read > 0) {
                if (mCancel) {
                    break;
                }
                raf.seek(raf.length());
                raf.write(buffer, 0, read);
                if (mCancel) {
                    break;
                }
                read = stmInput.read(buffer);
            }
        } finally {
            stmInput.close();
            if (raf != null) {
                raf.close();
            }
        }

        // The headered copy takes the place of the original PCM file, so callers keep using the
        // same path.
        File addheader = new File(pcmPath + ".wav");
        ori.delete();
        addheader.renameTo(ori);
    }

    /**
     * Only sets the flag; work already inside decode() or a resample call runs until it returns.
     */
    public void cancel() {
        mCancel = true;
    }

    protected void notifyComplete() {
        if (!mCancel && mListener != null) {
            mListener.onRunComplete(mOutPath, mType);
        }
    }

    protected void notifyError(int code) {
        if (mListener != null && !mCancel) {
            mListener.onRunError(code, mType);
        }
    }

    protected void notifyProgress(int progress) {
        if (mListener != null && !mCancel) {
            mListener.onRunProgress(progress, 100, mType);
        }
    }

    public void run() {
        // A checksum mismatch or a failure to compute it reports ERR_INVALID without decoding.
        String md5 = computeMd5(mInPath);
        if (md5==null || (this.md5!=null && !md5.equalsIgnoreCase(this.md5) )){
            notifyError(ERR_INVALID);
            return;
        }
        this.decodeMp3();
    }

    /**
     * Hex MD5 of the file's bytes, or null when it cannot be read.
     */
    private static String computeMd5(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
