/*
 * Stores a touch position; only x has a setter, so y keeps its constructor value.
 */
package com.cytevo.newprogressbar.item;

/**
 * Where a touch went down on the progress bar; x moves with the drag.
 */
public class TouchPoint
{
	private int x;
	private int y;

	public TouchPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public void setX(int x)
	{
		this.x = x;
	}
}
