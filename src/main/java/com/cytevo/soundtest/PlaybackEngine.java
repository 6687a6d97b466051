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
    void setVolume(float left, float right);
    void pause();
    void stopPlayback();
    void speedUp();
    void speedDown();
    void toggleSpeed();
    void startPlayback();
    void setLooping(boolean looping);
    float getSpeed();
    /**
     * Exposes the underlying player instance, so callers can act on it directly, outside the methods
     * declared here.
     */
    com.smp.soundtouchandroid.SoundStreamAudioPlayer getSoundTouchPlayer();
    long getCurrentPosition();
    long getLoopStart();
    long getLoopEnd();
    boolean isPlaying();

    void resetPlayback();
}
