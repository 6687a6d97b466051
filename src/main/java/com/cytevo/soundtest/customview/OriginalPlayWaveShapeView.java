/*
 * Adds only a static flag to the shared wave view. Drawing and refresh come entirely from
 * PlayWaveShapeView, and every instance shares the flag.
 */
package com.cytevo.soundtest.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The compare screen's wave of the original.
 */
public class OriginalPlayWaveShapeView extends PlayWaveShapeView {
    /** Whether the original takes part in a running compare. */
    public static boolean originalActive;

    public OriginalPlayWaveShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
