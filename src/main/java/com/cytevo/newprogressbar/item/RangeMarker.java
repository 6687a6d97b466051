/*
 * Unflagged Marker; the full constructor stores the icon and takes its bounds, so the icon must be
 * non-null.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.drawable.Drawable;

public class RangeMarker extends Marker
{
	public RangeMarker()
	{
		super();
		this.flagged = false;
	}
	
	public RangeMarker(int id, int width, int height, Drawable icon)
	{
		super(id, width, height);
		this.icon = icon;
		this.bounds = icon.getBounds();
		this.flagged = false;
	}
}
