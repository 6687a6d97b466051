package com.cytevo.component.fileChooser;

/**
 * Plain holder of a playlist row's order number, id, type, checked state and entry; all fields
 * are boxed or references, so unset values are null.
 */
public class ItemMeta {
    private Integer orderNum;
    private Integer id;
    private Integer type;
    private Integer checked;
    private FileInfoBase entry;

    public Integer getId() {
        return id;
    }

    public void setEntry(FileInfoBase entry) {
        this.entry = entry;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(Integer orderNum) {
        this.orderNum = orderNum;
    }

    public Integer getChecked() {
        return checked;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public FileInfoBase getEntry() {
        return entry;
    }

    public void setChecked(Integer checked) {
        this.checked = checked;
    }

    // The names the database uses.
    public FileInfoBase getFileInfo() { return entry; }
    public void setFileInfo(FileInfoBase fileInfo) { this.entry = fileInfo; }
}
