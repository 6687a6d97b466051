/*
 * Flagged Marker; isFlagged returns true for both constructors, and the full one also keeps the
 * icon and its bounds.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.drawable.Drawable;

public class FlaggedDrawableMarker extends Marker
{
	public FlaggedDrawableMarker()
	{
		super();
		this.flagged = true;
	}
	
	public FlaggedDrawableMarker(int id, int width, int height, Drawable icon)
	{
		super(id, width, height);
		
		this.icon = icon;
		this.bounds = icon.getBounds();
		this.flagged = true;
	}
}
