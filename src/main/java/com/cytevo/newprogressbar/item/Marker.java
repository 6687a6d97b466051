package com.cytevo.newprogressbar.item;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Base item holding a start, an end, an optional icon and a flag. The no-arg constructor leaves
 * icon and bounds null and flagged false.
 */
public class Marker
{
	/**
	 * Set only by the three-argument constructor and never read here.
	 */
	protected int			index;				//	so far this value not used
	protected int			start;
	protected int			end;
	protected Drawable		icon;
	protected boolean		flagged;
	protected Rect			bounds;

	public Marker()
	{
		;
	}
	
	public Marker(int id, int start, int end)
	{
		this.index	= id;
		this.start	= start;
		this.end	= end;
	}
	
	public Drawable getDrawable()
	{
		return icon;
	}
	
	public void setWidth(int offset)
	{
		this.start = offset;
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
		return start;
	}

	public int getHeight() 
	{
		return end;
	}
	
	public boolean isFlagged()
	{
		return flagged;
	}
}
