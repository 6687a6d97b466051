/*
 * Spins only while flag is true. Each onDraw draws a 270-degree arc, moves the start angle on by
 * 30 degrees and reposts itself after intervalTime ms. At the default 100 ms, one full turn takes
 * 12 frames, or 1.2 s.
 */
package com.cytevo.soundtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A busy spinner: an arc that turns one step every interval while the flag is set.
 */
public class ProgressSurfaceView extends View {
    private volatile boolean flag = true;
    private int intervalTime = 100;
    private int angle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
        // Uses invalidate, so it must be called on the UI thread. Setting it true restarts the
        // loop; setting it false lets the next onDraw return without reposting.
        invalidate();
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!flag) {
            return;
        }
        oval.set(8, 8, getWidth() - 8, getHeight() - 8);
        canvas.drawArc(oval, angle, 270, false, paint);
        angle = (angle + 30) % 360;
        postInvalidateDelayed(intervalTime);
    }
}
