/*
 * Data holder for a list entry's path, id, icon, name, date and type, read and written through
 * accessors; FolderItem reuses these same fields under album names.
 */
package com.cytevo.component.fileChooser;

import android.graphics.Bitmap;

public class FileItem {
    public String getName() {
        return name;
    }
    public void setType(int type) {
        this.type = type;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPath() {
        return path;
    }
    public void setDate(long date) {
        this.date = date;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public int getType() {
        return type;
    }
    public Bitmap getIcon() {
        return icon;
    }
    public long getId() {
        return id;
    }
    private String path;
    private long id;
    private Bitmap icon;
    private String name;
    /**
     * The date stays 0 until setDate is called.
     */
    private long date=0;
    private int type;
}
