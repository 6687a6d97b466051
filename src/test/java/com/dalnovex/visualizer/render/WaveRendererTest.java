/*
 * Runs the wave renderer under Robolectric on a 400 by 100 canvas with a buffer whose bytes are
 * all 100, and checks that its tallest vertical line spans more than 70 pixels but no more than
 * the rect's 100.
 */
package com.dalnovex.visualizer.render;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnovex.visualizer.AudioData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WaveRendererTest {

    @Test
    public void aLowStripStillDrawsBarsAsHighAsTheSound() {
        final float[] longest = {0};
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                // Only the vertical length of each line is recorded, so nothing is drawn into the
                // bitmap.
                longest[0] = Math.max(longest[0], Math.abs(stopY - startY));
            }
        };
        byte[] loud = new byte[4096];
        Arrays.fill(loud, (byte) 100);
        new WaveRenderer().render(canvas, new AudioData(loud), new Rect(0, 0, 400, 100));
        assertTrue("bar " + longest[0], longest[0] > 70 && longest[0] <= 100);
    }
}
