/*
 * Unflagged Marker; the full constructor keeps the icon and reads its bounds, so the icon must be
 * non-null.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.drawable.Drawable;

public class DrawableSegment extends Marker
{
	public DrawableSegment()
	{
		super();
		this.flagged = false;
	}
	
	public DrawableSegment(int id, int width, int height, Drawable icon)
	{
		super(id, width, height);
		this.icon = icon;
		this.bounds = icon.getBounds();
		this.flagged = false;
	}
}
