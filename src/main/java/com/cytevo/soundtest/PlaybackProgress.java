package com.cytevo.soundtest;

/**
 * Holds the latest progress reported by the player.
 */
public class PlaybackProgress {
    /**
     * Only position has a getter. trackIndex and fraction are written but cannot be read back through
     * this class.
     */
    private long position;
    private int trackIndex;
    private double fraction;

    public long getPosition() {
        return position;
    }

    public void setFraction(double fraction) {
        this.fraction = fraction;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public void setPosition(long position) {
        this.position = position;
    }
}
