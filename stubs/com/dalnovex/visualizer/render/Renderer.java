/*
 * Stand-in for the visualizer library's Renderer (no registry serves the library):
 * draws one buffer of audio or FFT data into a rectangle of a canvas.
 */
package com.dalnovex.visualizer.render;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.dalnovex.visualizer.AudioData;
import com.dalnovex.visualizer.FFTData;

public abstract class Renderer {
    public abstract void render(Canvas canvas, AudioData data, Rect rect);

    public abstract void render(Canvas canvas, FFTData data, Rect rect);
}
