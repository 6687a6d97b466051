/*
 * Flagged Marker; the full constructor stores the icon and its bounds, and the no-arg one leaves
 * them null.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.drawable.Drawable;

public class FlaggedSegment extends Marker
{
	public FlaggedSegment()
	{
		super();
		this.flagged = true;
	}
	
	public FlaggedSegment(int id, int width, int height, Drawable icon)
	{
		super(id, width, height);
		this.icon = icon;
		this.bounds = icon.getBounds();
		this.flagged = true;
	}
}
