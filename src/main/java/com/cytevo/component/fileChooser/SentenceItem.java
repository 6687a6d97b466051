/*
 * Carries one sentence in plain fields and offers a second set of accessor names that read and
 * write those same fields, so two naming schemes share one storage. The aliases cross names that
 * differ: loop start is repeatCount, loop end is sortIndex, type is parentId, passed is startTime,
 * checked is selected, submitted is endTime, and song is group.
 */
package com.cytevo.component.fileChooser;

/**
 * selected is 1 for chosen and 0 for not chosen. A null selected value is treated as unselected by
 * the list filters. fileId may be null, and such files sort before numbered ones.
 */
public class SentenceItem {
	private Integer fileId;//文件ID
	private Integer parentId;
	private String path;
	private int sortIndex;//排序下标
	private FileGroup group;
	private Integer selected;//是否选中
	private Integer startTime;
	private Integer endTime;
	private int repeatCount;

	public Integer getFileId() {
		return fileId;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setGroup(FileGroup group) {
		this.group = group;
	}

	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setSelected(Integer selected) {
		this.selected = selected;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
	}

	public FileGroup getGroup() {
		return group;
	}

	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
	}

	public Integer getSelected() {
		return selected;
	}

	public Integer getStartTime() {
		return startTime;
	}

	public Integer getEndTime() {
		return endTime;
	}

	// The names the database and the players use for these fields.
	public Integer getId() { return fileId; }
	/**
	 * The int is boxed, so fileId is never null after setId.
	 */
	public void setId(int id) { this.fileId = id; }
	public void setType(int type) { this.parentId = type; }
	public void setSentenceName(String sentenceName) { this.path = sentenceName; }
	/**
	 * Reads repeatCount, so setRepeatCount(3) makes getLoopStart return 3, and setLoopStart(3)
	 * makes getRepeatCount return 3.
	 */
	public int getLoopStart() { return repeatCount; }
	public void setLoopStart(int loopStart) { this.repeatCount = loopStart; }
	/**
	 * Reads sortIndex, so a setSortIndex call also moves the loop end.
	 */
	public int getLoopEnd() { return sortIndex; }
	public void setLoopEnd(int loopEnd) { this.sortIndex = loopEnd; }
	public void setPassed(int passed) { this.startTime = passed; }
	/**
	 * Writes selected, so setChecked(1) equals setSelected(1).
	 */
	public void setChecked(int checked) { this.selected = checked; }
	public void setSubmited(int submited) { this.endTime = submited; }
	public FileGroup getSong() { return group; }
	public void setSong(FileGroup song) { this.group = song; }
}
