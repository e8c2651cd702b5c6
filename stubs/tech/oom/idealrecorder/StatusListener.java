/*
 * Stand-in for IdealRecorder's tech.oom.idealrecorder.StatusListener
 * (com.github.ideastudios:IdealRecorder): recording callbacks, called on the recording thread.
 */
package tech.oom.idealrecorder;

public abstract class StatusListener {

    /**
     * Each buffer read from the microphone and its valid length.
     */
    public void onRecordData(short[] data, int length) {
    }

    public void onRecordError(int code, String errorMsg) {
    }
}
