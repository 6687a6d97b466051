package com.cytevo.newprogressbar.item;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Base item holding a width, a height, an optional icon and a flag. The no-arg constructor leaves
 * icon and bounds null and flagged false.
 */
public class Marker
{
	/**
	 * Set only by the three-argument constructor and never read here.
	 */
	protected int			index;				//	so far this value not used
	protected int			width;
	protected int			height;
	protected Drawable		icon;
	protected boolean		flagged;
	protected Rect			bounds;

	public Marker()
	{
		;
	}
	
	public Marker(int id, int width, int height)
	{
		this.index	= id;
		this.width	= width;
		this.height	= height;
	}
	
	public Drawable getDrawable()
	{
		return icon;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setBounds(Rect bounds)
	{
		this.bounds = bounds;
	}
	
	/**
	 * This is null for markers built without an icon until setBounds is called.
	 */
	public Rect getBounds()
	{
		return this.bounds;
	}
	
	public int getWidth() 
	{
		return width;
	}

	public int getHeight() 
	{
		return height;
	}
	
	public boolean isFlagged()
	{
		return flagged;
	}
}
