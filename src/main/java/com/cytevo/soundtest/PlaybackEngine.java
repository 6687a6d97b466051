package com.cytevo.soundtest;

public interface PlaybackEngine {
    void play();
    void setTrackIndex(int index);
    void seekTo(long position);
    void setLoopStart(long loopStart);
    void setLoopEnd(long loopEnd);
    void release();
    long getDuration();
    void setMuted(boolean muted);
    void setRates(float tempo, float pitch);
    void pause();
    void stopPlayback();
    void speedUp();
    void speedDown();
    void toggleSpeed();
    void startPlayback();
    void setLooping(boolean looping);
    float getSpeed();
    /**
     * Exposes the underlying h instance, so callers can act on it directly, outside the methods
     * declared here.
     */
    com.smp.soundtouchandroid.h getSoundTouchPlayer();
    long getCurrentPosition();
    long getLoopStart();
    long getLoopEnd();
    boolean isPlaying();

    void resetPlayback();
}
