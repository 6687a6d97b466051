/*
 * Holds one file-browser row in plain mutable fields with no checks, so every setter stores its
 * argument as given, null included.
 */
package com.cytevo.component.fileChooser;

import android.graphics.Bitmap;

/**
 * One row of the file browser: a directory, a .lrc file or a song. FileBrowser uses the name as
 * its map key.
 */
public class FileBrowserItem {
	
	private String name;
	private String path;
	/**
	 * False until setDirectory is called, so an item built without that call reads as a file.
	 */
	private boolean directory;
	private Bitmap bitmap;
	/**
	 * 0 means not selected, 1 means selected; FileBrowser sets these values.
	 */
	private Integer state = 0;
	/**
	 * Returned by both getSong and getFileInfo, so a single setSong serves both names.
	 */
	private FileInfoBase song;

	public String getName() {
		return name;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public void setSong(FileInfoBase song) {
		this.song = song;
	}
	public void setState(Integer state) {
		this.state = state;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setDirectory(boolean directory) {
		this.directory = directory;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public boolean isDirectory() {
		return directory;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public FileInfoBase getSong() {
		return song;
	}
	public String getPath() {
		return path;
	}
	public Integer getState() {
		return state;
	}

	// The name the database uses.
	public FileInfoBase getFileInfo() { return song; }
}
