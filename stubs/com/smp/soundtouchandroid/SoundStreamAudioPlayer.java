/*
 * Stand-in for the SoundTouch player library's player (no registry serves the library, whose
 * engine is native). It plays no sound but keeps the clock: run() advances the position in µs by
 * the elapsed time times the tempo while started, wraps at a loop end to the loop start, reports
 * progress about every 100 ms and the end to its listeners, on the main thread; once the track
 * has played to its end, run() returns. The duration comes from a WAV header, else from
 * MediaMetadataRetriever.
 */
package com.smp.soundtouchandroid;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SoundStreamAudioPlayer implements Runnable {
    private static final long UNSET = Long.MIN_VALUE;

    private final int track;
    private final File file;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long dataOffset = -1;
    private int byteRate;
    private int blockAlign;
    private long dataSize;
    private final long duration;

    private volatile long position;
    private volatile long loopStart = UNSET;
    private volatile long loopEnd = UNSET;
    private volatile float tempo;
    private volatile boolean started;
    private volatile boolean finished;
    private volatile boolean stopped;
    private volatile boolean muted;
    private volatile boolean bypass;
    private float volumeLeft = 1f;
    private float volumeRight = 1f;
    private volatile OnProgressChangedListener progressListener;
    private volatile OnCompletionListener completionListener;

    /**
     * pitchSemi is ignored in this stub, whereas the SoundTouch library's player shifts the pitch
     * by that many semitones.
     */
    public SoundStreamAudioPlayer(int track, String path, float tempo, float pitchSemi) throws IOException {
        this.track = track;
        this.tempo = tempo;
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        file = new File(path);
        long wav = readWavHeader();
        duration = wav >= 0 ? wav : readMetadataDuration();
    }

    /** Duration in µs from a RIFF/WAVE header, or -1 if the file is no WAV. */
    private long readWavHeader() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            if (in.length() < 12) {
                return -1;
            }
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return -1;
            }
            in.skipBytes(4);
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return -1;
            }
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if ("fmt ".equals(chunk)) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt());
                    blockAlign = Short.reverseBytes(in.readShort());
                    in.skipBytes((int) size - 14);
                } else if ("data".equals(chunk)) {
                    dataOffset = in.getFilePointer();
                    dataSize = Math.min(size, in.length() - dataOffset);
                    break;
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        }
        if (dataOffset < 0 || byteRate <= 0) {
            throw new IOException("Broken WAV file: " + file);
        }
        return dataSize * 1000000L / byteRate;
    }

    private long readMetadataDuration() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms == null) {
                throw new IOException("Unknown duration: " + file);
            }
            return Long.parseLong(ms) * 1000L;
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + file, e);
        } finally {
            retriever.release();
        }
    }

    @Override
    public void run() {
        long last = System.nanoTime();
        long lastReport = 0;
        while (!stopped) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            if (started && !finished) {
                long next = position + (long) ((now - last) / 1000L * tempo);
                if (loopEnd != UNSET && position < loopEnd && next >= Math.min(loopEnd, duration)) {
                    if (loopEnd >= duration) {
                        // a loop to the track's end reports that end before it goes round
                        position = duration;
                        report();
                    }
                    next = loopStart != UNSET ? loopStart : 0;
                    post(() -> { if (completionListener != null) completionListener.onCompletion(); });
                }
                if (next >= duration) {
                    position = duration;
                    finished = true;
                    report();
                    post(() -> {
                        if (progressListener != null) progressListener.onTrackEnd(track);
                        if (completionListener != null) completionListener.onCompletion();
                    });
                    return;
                } else {
                    position = next;
                    if (now - lastReport >= 100000000L) {
                        lastReport = now;
                        report();
                    }
                }
            }
            last = now;
        }
    }

    private void report() {
        final long at = position;
        post(() -> {
            if (progressListener != null) {
                progressListener.onProgressChanged(track, duration > 0 ? (double) at / duration : 0, at);
            }
        });
    }

    /** Listeners hear nothing once the player is stopped. */
    private void post(Runnable r) {
        handler.post(() -> {
            if (!stopped) {
                r.run();
            }
        });
    }

    /** The current samples, one per frame (the high byte of its first channel), n at most. */
    public byte[] samples(int n) {
        byte[] out = new byte[n];
        if (dataOffset < 0 || blockAlign <= 0) {
            return out;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long at = position * byteRate / 1000000L / blockAlign * blockAlign;
            byte[] frames = new byte[(int) Math.max(0, Math.min((long) n * blockAlign, dataSize - at))];
            in.seek(dataOffset + at);
            in.readFully(frames);
            int hi = blockAlign >= 2 ? 1 : 0;
            for (int i = 0; i * blockAlign + hi < frames.length; i++) {
                out[i] = frames[i * blockAlign + hi];
            }
        } catch (IOException e) {
            // nothing to show
        }
        return out;
    }

    /** µs. */
    public void seekTo(long positionUs) {
        position = Math.max(0, Math.min(positionUs, duration));
        finished = false;
    }

    /** With the decoder flushed, µs. */
    public void seekTo(long positionUs, boolean flush) {
        // The flush flag is ignored here, since this stub has no decoder to flush.
        seekTo(positionUs);
    }

    /** µs; Long.MIN_VALUE unsets it. */
    public void setLoopStart(long loopStartUs) {
        loopStart = loopStartUs;
    }

    /** µs; Long.MIN_VALUE unsets it. */
    public void setLoopEnd(long loopEndUs) {
        loopEnd = loopEndUs;
    }

    /** Clears both loop points. */
    public void clearLoopPoints() {
        loopStart = UNSET;
        loopEnd = UNSET;
    }

    /** Duration, µs. */
    public long getDuration() {
        return duration;
    }

    /** Position, µs. */
    public long getPosition() {
        return position;
    }

    /** Loop end, µs. */
    public long getLoopEnd() {
        return loopEnd;
    }

    /** Loop start, µs. */
    public long getLoopStart() {
        return loopStart;
    }

    /** Whether the track played to its end or was stopped. */
    public boolean isFinished() {
        return finished || stopped;
    }

    /** Whether it is playing. */
    public boolean isPlaying() {
        return started && !finished && !stopped;
    }

    /** Starts or resumes. */
    public void start() {
        started = true;
    }

    /** Pauses. */
    public void pause() {
        started = false;
    }

    /** Stops and ends run(). */
    public void stop() {
        started = false;
        stopped = true;
    }

    /** Tempo, 1.0 is normal speed. */
    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    /** Volume of the left and right channels. */
    public void setVolume(float left, float right) {
        // In this stub the gains are only stored, because it plays no sound, whereas the library's
        // player applies them to the audio it outputs.
        volumeLeft = left;
        volumeRight = right;
    }

    /** Mutes or unmutes. */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Bypasses the tempo processing. */
    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        progressListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }
}
