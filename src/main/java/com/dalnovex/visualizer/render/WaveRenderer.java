/*
 * Draws a scrolling bar waveform from audio bytes. The column buffer is sized from the rect width
 * on the first call and kept across frames; each call sets the centre and scale, then passes every
 * 2048th input byte to drawWave, which shifts the columns one slot right, damps jumps and draws
 * each column as a line mirrored about the centre.
 */
package com.dalnovex.visualizer.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.dalnovex.visualizer.AudioData;
import com.dalnovex.visualizer.FFTData;

public class WaveRenderer extends Renderer{

	int startX = 0;
	byte[] samples = null;
	int centerY = 0;
	float scale = 0;

	private Paint wavePaint = new Paint();	// for waves
	private Paint borderPaint;				// for border
	private Path path;

	public WaveRenderer(){
		wavePaint.setStrokeWidth(2F);
		wavePaint.setStrokeWidth(1F);
		wavePaint.setAntiAlias(true);
		wavePaint.setTextAlign(Paint.Align.CENTER);
		wavePaint.setColor(Color.argb(200, 56, 138, 252));
		
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(4F);
		borderPaint.setColor(Color.argb(255, 0, 0, 0));

		path = new Path();
	}
	
	// Shifts the stored columns one step to the right, damping sudden jumps, and draws them.
	private void drawWave(byte prevC, Canvas canvas, Rect rect){
		// A rect narrower than 4 pixels yields an empty buffer, so nothing is drawn.
		if(samples.length == 0){
			return;
		}

        int pureLength = samples.length-1;
		
        byte preB = Byte.MIN_VALUE;
        byte preC = Byte.MIN_VALUE;
        canvas.drawRect(rect, borderPaint);
    	drawCenterLine(canvas, rect);
        // Walks from the right end down, so samples[i-1] still holds last frame's value when read
        // while samples[i+1] already holds this frame's result.
        for (int i = pureLength; i > 0 ; i--) {
            int x = startX + i * 4;
            byte b = (byte) Math.abs(samples[i-1]);
            if(i == pureLength){
            	preB = b;
            }
            // For columns two or more below the end, a jump of more than 40 is replaced by the
            // shifted right neighbour plus or minus 10: preB 20 and b 70 differ by 50, so b
            // becomes samples[i+1] ± 10.
            if (i + 1 < pureLength) {
            	if(Math.abs(b - preB) > 40){
            		int newB;
            		if(b > preB){
                		if(preB > preC){
                			newB = samples[i+1] + 10;
                		}else{
                			newB = samples[i+1] - 10;
                		}
            		}else{
            			newB = samples[i+1] - 10;
            		}
            		b = (byte) newB;
            	}
            	preC = preB;
            } else if (i < pureLength) {
            	if(Math.abs(b - preB) > 40){
            		if(b > 100){
            			
                		int newB;
            			if (b > preB){
                			newB = (preB + 10);
            			}else{
            				newB = (preB -10);
            			}
                		b = (byte) newB;
            		}
            	}
            	preC = preB;
            }
            
		    // A zero column takes the right neighbour minus 2 unless the result drops below 4: a
		    // neighbour of 10 gives 8, 5 gives 5, and 2 gives 2.
		    if (b == 0 && i < pureLength) {
		    	if(preC > 2){
		    		preB = (byte) (preC - 2);	
		    		if(preB < 4){
		    			preB = preC;
		    		}
		    	}else{
		    		preB = preC;
		    	}
		    } else {
		    	preB = b;
		    }

            samples[i] = 0;		//erase
            samples[i] = preB;
			canvas.drawLine(x, centerY - samples[i] * scale, x, centerY + samples[i] * scale, wavePaint);
        }
        samples[0] = prevC;
		canvas.drawLine(startX, centerY - samples[0] * scale, startX, centerY + samples[0] * scale, wavePaint);
	}
	
    private void drawCenterLine(Canvas canvas, Rect rect) {
        wavePaint.setStrokeWidth(1F);
    	canvas.drawLine(0, centerY, rect.width(), centerY, wavePaint);
        wavePaint.setStrokeWidth(2F);
	}

	@Override
	public void render(Canvas canvas, FFTData data, Rect rect) {
	}

	@Override
	public void render(Canvas canvas, AudioData data, Rect rect) {
		if (samples == null) {
			samples = new byte[rect.width() / 4];	// one column every 4 pixels
		}
		
		centerY = rect.top + ((rect.bottom - rect.top) >> 1);	// start part + middle
		// Bar scale is height / 256: 512 pixels gives 2, and 128 pixels gives 0.5.
		scale = (rect.bottom - rect.top) / 256f;
        
        long st = System.currentTimeMillis();
		// Each step scrolls one column: 4096 bytes give calls at 0 and 2048, so two columns per
		// frame.
		for (int i = 0; i < data.bytes.length-1; i+=2048) {
			drawWave(data.bytes[i], canvas, rect);
		}
    	long et = System.currentTimeMillis();
	}
}
