/*
 * Runs a redraw loop while it has a player. setSoundTouch posts a redraw, and each onDraw renders
 * the player's latest samples and schedules the next frame 100 ms later. clear() drops the player,
 * so the next onDraw returns without rescheduling and the loop ends.
 */
package com.cytevo.soundtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.dalnovex.visualizer.AudioData;
import com.dalnovex.visualizer.render.Renderer;

/**
 * Draws its renderer over the samples its player is playing, every 100 ms while it has a player.
 */
public class PlayWaveShapeView extends View {
    private Renderer renderer;
    private Handler handler;
    private volatile com.smp.soundtouchandroid.SoundStreamAudioPlayer soundTouch;
    private final Rect drawArea = new Rect();

    public PlayWaveShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSoundTouch(com.smp.soundtouchandroid.SoundStreamAudioPlayer soundTouch) {
        this.soundTouch = soundTouch;
        refresh();
    }

    public void clear() {
        soundTouch = null;
        refresh();
    }

    public void refresh() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reads the volatile player once, so a clear() from another thread between the check and
        // the render cannot leave it null.
        com.smp.soundtouchandroid.SoundStreamAudioPlayer player = soundTouch;
        if (player == null || renderer == null) {
            return;
        }
        drawArea.set(0, 0, getWidth(), getHeight());
        // Renders over the whole view. drawArea is one reused Rect, so no Rect is allocated per
        // frame.
        renderer.render(canvas, new AudioData(player.samples(4096)), drawArea);
        postInvalidateDelayed(100);
    }
}
