/*
 * Stand-in for the SoundTouch player library's progress listener (no registry serves the library).
 * Called on the main thread.
 */
package com.smp.soundtouchandroid;

public interface OnProgressChangedListener {
    /** An error stopped the track. */
    void onExceptionThrown(String message);

    /** The track reached its end. */
    void onTrackEnd(int track);

    /** Progress: the fraction played and the position in µs. */
    void onProgressChanged(int track, double fraction, long positionUs);
}
