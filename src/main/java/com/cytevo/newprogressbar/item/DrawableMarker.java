/*
 * Unflagged Marker whose full constructor stores the icon and its bounds; a null icon throws
 * there.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.drawable.Drawable;

public class DrawableMarker extends Marker
{
	public DrawableMarker()
	{
		super();
		this.flagged = false;
	}
	
	public DrawableMarker(int id, int width, int height, Drawable icon)
	{
		super(id, width, height);
		this.icon = icon;
		this.bounds = icon.getBounds();
		this.flagged = false;
	}
}
