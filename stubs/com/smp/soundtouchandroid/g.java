/*
 * Stand-in for the SoundTouch player library's progress listener (obfuscated name kept as the
 * project calls it; no registry serves the library). Called on the main thread.
 */
package com.smp.soundtouchandroid;

public interface g {
    /** An error stopped the track. */
    void a(String message);

    /** The track reached its end. */
    void a(int track);

    /** Progress: the fraction played and the position in µs. */
    void a(int track, double fraction, long positionUs);
}
