/*
 * Stand-in for the SoundTouch player library's completion listener (no registry serves the
 * library). Called on the main thread when playback reaches the loop end, or the end of the track
 * when no loop is set.
 */
package com.smp.soundtouchandroid;

public interface OnCompletionListener {
    void onCompletion();
}
