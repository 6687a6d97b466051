/*
 * Three methods, each taking a long time: start, end and seek.
 */
package com.cytevo.newprogressbar;

public interface ProgressTracker
{
	public void recordStart(long curTime);
	public void recordEnd(long curTime);
	public void recordSeek(long curTime);
}
