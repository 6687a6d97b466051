/*
 * Flagged Marker; both constructors set flagged true, and only the four-argument one stores the
 * icon and bounds.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.drawable.Drawable;

public class FlaggedRangeMarker extends Marker
{
	public FlaggedRangeMarker()
	{
		super();
		this.flagged = true;
	}
	
	public FlaggedRangeMarker(int id, int width, int height, Drawable icon)
	{
		super(id, width, height);
		this.icon = icon;
		this.bounds = icon.getBounds();
		this.flagged = true;
	}
}
