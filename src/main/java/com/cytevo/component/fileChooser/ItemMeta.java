package com.cytevo.component.fileChooser;

/**
 * Plain holder of count, position, total, duration and an entry; all fields are boxed or
 * references, so unset values are null.
 */
public class ItemMeta {
    private Integer count;
    private Integer position;
    private Integer total;
    private Integer duration;
    private FileInfoBase entry;

    public Integer getPosition() {
        return position;
    }

    public void setEntry(FileInfoBase entry) {
        this.entry = entry;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public FileInfoBase getEntry() {
        return entry;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    // The names the database and the playlist use.
    public Integer getOrderNum() { return count; }
    public void setOrderNum(Integer orderNum) { this.count = orderNum; }
    public FileInfoBase getFileInfo() { return entry; }
    public void setFileInfo(FileInfoBase fileInfo) { this.entry = fileInfo; }
    public Integer getId() { return position; }
    public void setId(Integer id) { this.position = id; }
    public void setChecked(Integer checked) { this.duration = checked; }
    public void setType(Integer type) { this.total = type; }
}
