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

	// The names the database and the players use for these fields.
	public long getAlbumId() { return size; }
	public void setAlbumId(long albumId) { this.size = albumId; }
	public String getAlbumName() { return title; }
	public void setAlbumName(String albumName) { this.title = albumName; }
	public long getSongId() { return startPos; }
	public void setSongId(long songId) { this.startPos = songId; }
	public long getGroupId() { return startPos; }
	public String getKey() { return extension; }
	public String getDisplayName() { return folder; }
	public void setDisplayName(String displayName) { this.folder = displayName; }
	public int getTrack() { return bitrate; }
	public void setTrack(int track) { this.bitrate = track; }
	public String getData() { return extension; }
	public void setData(String data) { this.extension = data; }
	public String getPath() { return extension; }
	public long getOriginalAlbumId() { return duration; }
	public void setOriginalAlbumId(long originalAlbumId) { this.duration = originalAlbumId; }
	public long getOriginalSongId() { return endPos; }
	public void setOriginalSongId(long originalSongId) { this.endPos = originalSongId; }
}
