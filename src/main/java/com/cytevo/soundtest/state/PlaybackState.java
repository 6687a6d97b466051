/*
 * Holds one process-wide touch distance value, initialised to -1.
 */
package com.cytevo.soundtest.state;

public class PlaybackState {
    public static int touchDistance = -1;
}
