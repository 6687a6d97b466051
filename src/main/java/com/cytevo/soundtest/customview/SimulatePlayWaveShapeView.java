/*
 * Adds only a static flag to the shared wave view. All drawing and refresh behaviour comes from
 * PlayWaveShapeView, and every instance shares the flag.
 */
package com.cytevo.soundtest.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The compare screen's wave of the user's recording.
 */
public class SimulatePlayWaveShapeView extends PlayWaveShapeView {
    /** Whether the user's recording takes part in a running compare. */
    public static boolean simulateActive;

    public SimulatePlayWaveShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
