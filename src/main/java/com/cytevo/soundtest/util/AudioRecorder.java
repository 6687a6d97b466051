/*
 * Runs on its own thread. run() opens the microphone, then loops reading buffers, writing each to
 * the WAV and passing a copy to the listener. It stops when another thread clears the static
 * running flag through prepare() or stop(). The flags are static, so isReady() reports on
 * whichever recording ran last.
 */
package com.cytevo.soundtest.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Records the microphone as 16-bit mono PCM into a WAV file through WavWriter, handing each buffer
 * to its listener. One recording runs at a time; prepare() or stop() ends it.
 */
public class AudioRecorder implements Runnable {

    public interface RecorderListener {
        void onAudioData(byte[] data);

        void onRecordError();

        void onRecordStarted();

        void onRecordStopped();
    }

    public static final int SAMPLE_RATE = 44100;

    /** The WAV of the last finished recording. */
    public static volatile String sourcePath;
    /** The WAV being written, set by WavWriter. */
    public static volatile String lastOutputPath;

    private static volatile boolean running;
    /**
     * run() sets this false once recording starts, and true only after the WAV is finished and
     * sourcePath is set.
     */
    private static volatile boolean stopped = true;

    private RecorderListener listener;
    private volatile long recordedBytes;

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    /** Milliseconds recorded so far. */
    public long getRecordedDuration() {
        // 16-bit mono is 2 bytes per sample, so 88200 bytes at 44100 Hz give 1000 ms.
        return recordedBytes * 1000L / (SAMPLE_RATE * 2);
    }

    @Override
    public void run() {
        // Never below 4096 bytes, whatever the device minimum is.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
        } catch (RuntimeException e) {
            // A failed open or start returns before either flag is touched, so isReady() keeps its
            // previous value.
            listener.onRecordError();
            return;
        }
        WavWriter writer = new WavWriter(SAMPLE_RATE, 1, 16, bufferSize);
        running = true;
        stopped = false;
        listener.onRecordStarted();
        byte[] buffer = new byte[bufferSize];
        while (running) {
            int read = record.read(buffer, 0, buffer.length);
            // A negative count is an error code; the loop ends, but the cleanup below still runs.
            if (read < 0) {
                listener.onRecordError();
                break;
            }
            if (read > 0) {
                // A fresh copy of just the bytes read, so refilling buffer on the next read cannot
                // change what the writer and listener received.
                byte[] data = Arrays.copyOf(buffer, read);
                writer.write(data);
                recordedBytes += read;
                listener.onAudioData(data);
            }
        }
        running = false;
        record.stop();
        record.release();
        // Finishing the writer, then copying its path, then setting stopped keeps isReady() false
        // until sourcePath names the closed WAV.
        writer.finish();
        sourcePath = lastOutputPath;
        stopped = true;
        listener.onRecordStopped();
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isStopped() {
        return stopped;
    }

    public static void setStopped(boolean value) {
        stopped = value;
    }

    /** Ends the recording; the WAV is closed by the recording thread. Does not wait. */
    public static void prepare() {
        running = false;
    }

    /** Whether no recording is running and the last WAV is closed. */
    public static boolean isReady() {
        return !running && stopped;
    }

    public static void stop() {
        running = false;
    }
}
