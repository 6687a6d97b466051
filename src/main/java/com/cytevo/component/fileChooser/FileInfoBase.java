package com.cytevo.component.fileChooser;

/**
 * 文件信息对象信息
 *
 */
public class FileInfoBase {
	private String title;
	private String artist;//作者
	/**
	 * Groups are sorted by this value, with null albums first.
	 */
	private String album;//专辑
	private String folder;//文件夹名称
	private String extension;
	/**
	 * FileListManager uses startPos as the group key, so two groups with equal startPos are
	 * treated as the same group.
	 */
	private long startPos;
	private long endPos;
	private long size;//文件大小
	private long duration;//歌曲时长
	private int bitrate;
	private long modified;

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getFolder() {
		return folder;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setEndPos(long endPos) {
		this.endPos = endPos;
	}

	public long getSize() {
		return size;
	}

	public long getStartPos() {
		return startPos;
	}

	public long getModified() {
		return modified;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getTitle() {
		return title;
	}

	public long getDuration() {
		return duration;
	}

	public long getEndPos() {
		return endPos;
	}
}
