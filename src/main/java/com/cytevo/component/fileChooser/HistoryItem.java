/*
 * Pairs a song with its integer history key; setId and setFileInfo write the same two fields as
 * setKey and setSong.
 */
package com.cytevo.component.fileChooser;

public class HistoryItem {
	
	private FileInfoBase song;
	private Integer key;
	
	public Integer getKey() {
		return key;
	}
	public void setSong(FileInfoBase song) {
		this.song = song;
	}
	public void setKey(Integer key) {
		this.key = key;
	}
	public FileInfoBase getSong() {
		return song;
	}

	// The names the database uses.
	public void setId(int id) { this.key = id; }
	public void setFileInfo(FileInfoBase fileInfo) { this.song = fileInfo; }
}
