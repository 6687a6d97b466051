package com.cytevo.soundtest;

/**
 * Holds the latest progress reported by the player.
 */
public class PlaybackProgress {
    /**
     * Only position has a getter. trackIndex and speed are written but cannot be read back through
     * this class.
     */
    private long position;
    private int trackIndex;
    private double speed;

    public long getPosition() {
        return position;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
