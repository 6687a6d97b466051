package com.cytevo.component.fileChooser;

/**
 * 文件信息对象信息
 *
 */
public class FileInfoBase {
	private String albumName;
	private String artist;//作者
	/**
	 * Groups are sorted by this value, with null titles first.
	 */
	private String title;
	private String displayName;
	private String path;
	/**
	 * FileListManager uses songId as the group key, so two groups with equal songId are
	 * treated as the same group.
	 */
	private long songId;
	private long originalSongId;
	private long albumId;
	private long originalAlbumId;
	private int track;
	private long duration;//歌曲时长

	public void setTrack(int track) {
		this.track = track;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getArtist() {
		return artist;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setOriginalAlbumId(long originalAlbumId) {
		this.originalAlbumId = originalAlbumId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setOriginalSongId(long originalSongId) {
		this.originalSongId = originalSongId;
	}

	public long getAlbumId() {
		return albumId;
	}

	public long getSongId() {
		return songId;
	}

	public long getDuration() {
		return duration;
	}

	public int getTrack() {
		return track;
	}

	public String getAlbumName() {
		return albumName;
	}

	public long getOriginalAlbumId() {
		return originalAlbumId;
	}

	public long getOriginalSongId() {
		return originalSongId;
	}

	// The other names the database and the players use for these fields.
	public long getGroupId() { return songId; }
	public String getKey() { return path; }
	public String getData() { return path; }
	public void setData(String data) { this.path = data; }
}
