package com.cytevo.component.fileChooser;

import java.util.ArrayList;
import java.util.List;

/**
 * Position stays null until it is set. getChildren returns the list it holds, so callers can
 * change it.
 */
public class FolderItem extends FileItem{
    private Integer position;
    private List<FileGroup> children = new ArrayList<FileGroup>();
    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getPosition() {
        return position;
    }
    public List<FileGroup> getChildren() {
        return children;
    }
}
