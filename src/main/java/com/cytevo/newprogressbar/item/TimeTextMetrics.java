/*
 * Measures one sample string once, in the constructor, at two sizes derived from a single
 * dimension resource. The box getters return the 1.5x measurement and the text getters return the
 * base-size one, so callers can fit small time text inside a larger box. For example, a 20 px
 * dimension is measured at 30 px for the box.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.Paint;
import android.graphics.Rect;

import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThisApplication;

// measures a sample time text at a large (1.5x) and a small font size
public class TimeTextMetrics 
{
	private Paint				paint;
	
	/**
	 * These are tight glyph bounds from getTextBounds, so their heights can be smaller than the
	 * font's line height.
	 */
	private int					largeTextWidth;
	private int					largeTextHeight;
	private int					smallTextWidth;
	private int					smallTextHeight;	
	/**
	 * Six-character sample: three minute digits, a colon and two second digits.
	 */
	final private String		sampleText = "059:59";
	private Rect				largeTextBounds;
	private Rect				smallTextBounds;
	private int 				textSize;

	public TimeTextMetrics()
	{
		largeTextBounds = new Rect();
		smallTextBounds = new Rect();
		
		textSize = ThisApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.mySmallFontSize);
		
		paint = new Paint();
		// The int times 1.5 is computed as a double and then narrowed to float.
		paint.setTextSize((float) (textSize * 1.5));
		paint.getTextBounds(sampleText, 0, sampleText.length(), largeTextBounds);
		largeTextWidth = largeTextBounds.width();
		largeTextHeight = largeTextBounds.height();
		
		paint.setTextSize(textSize);
		paint.getTextBounds(sampleText, 0, sampleText.length(), smallTextBounds);

		smallTextWidth = smallTextBounds.width();
		smallTextHeight = smallTextBounds.height();
	}

	public int getBoxWidth() {
		return largeTextWidth;
	}

	public int getBoxHeight() {
		return largeTextHeight;
	}

	public int getTextWidth() {
		return smallTextWidth;
	}

	public int getTextHeight() {
		return smallTextHeight;
	}	
}
