/*
 * Holds a list of SentenceItem entries and an Integer state that both constructors start at 0;
 * FileListManager sets it to 1 on select and 0 on deselect, and keys groups by the inherited
 * songId.
 */
package com.cytevo.component.fileChooser;

import java.util.List;

/**
 * 文件集合
 *
 */
public class FileGroup extends FileInfoBase {
	private List<SentenceItem> files;//歌曲集合
	private Integer state;//是否选中状态

	public FileGroup() {
		this.state = 0;
	}

	public FileGroup(List<SentenceItem> files) {
		this.files = files;
		this.state = 0;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public void setFiles(List<SentenceItem> files) {
		this.files = files;
	}

	public Integer getState() {
		return state;
	}

	public List<SentenceItem> getFiles() {
		return files;
	}

	// The names the database and the lists use.
	public List<SentenceItem> getSentences() { return files; }
	public long getId() { return getSongId(); }
}
