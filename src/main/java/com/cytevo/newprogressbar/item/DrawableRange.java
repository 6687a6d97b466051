/*
 * Unflagged Marker; the four-argument constructor copies the icon and its bounds, and the no-arg
 * one leaves both null.
 */
package com.cytevo.newprogressbar.item;

import android.graphics.drawable.Drawable;

public class DrawableRange extends Marker
{
	public DrawableRange()
	{
		super();
		this.flagged = false;
	}
	
	public DrawableRange(int id, int width, int height, Drawable icon)
	{
		super(id, width, height);
		this.icon = icon;
		this.bounds = icon.getBounds();
		this.flagged = false;
	}
}
