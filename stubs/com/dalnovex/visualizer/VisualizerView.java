/*
 * Stand-in for the visualizer library's VisualizerView (no registry serves the library).
 * A plain view: once linked to a player with link(engine) it redraws every 100 ms while running is
 * set, drawing a WaveRenderer over the samples the player's SoundTouch stand-in gives at its
 * position. release() unlinks, clear() clears.
 */
package com.dalnovex.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cytevo.soundtest.PlaybackEngine;
import com.dalnovex.visualizer.render.Renderer;
import com.dalnovex.visualizer.render.WaveRenderer;

public class VisualizerView extends View {
    /** Whether a linked player is running. */
    public static boolean running;

    private PlaybackEngine engine;
    private Renderer renderer = new WaveRenderer();
    private final Rect rect = new Rect();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void link(PlaybackEngine engine) {
        this.engine = engine;
        running = true;
        postInvalidate();
    }

    public void release() {
        engine = null;
    }

    public void clear() {
        renderer = new WaveRenderer();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PlaybackEngine linked = engine;
        if (linked == null || linked.getSoundTouchPlayer() == null) {
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        renderer.render(canvas, new AudioData(linked.getSoundTouchPlayer().samples(4096)), rect);
        if (running) {
            postInvalidateDelayed(100);
        }
    }
}
