/*
 * Holds one file's path, title and state, set through the constructor or the setters. getName,
 * getStrValue and getIntValue return the same three fields under the names a parameter row uses.
 */
package com.cytevo.component.fileChooser;

/**
 * File record model
 */
public class FileRecord {

    private String path;
    private String title;
    /**
     * Boxed, so it can be null; the no-argument constructor leaves all three fields null.
     */
    private Integer state;

    public FileRecord(String path, Integer state) {
        this.path = path;
        this.state = state;
    }

    public FileRecord(){
    }

    public String getPath() {
        return path;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public Integer getState() {
        return state;
    }

    // The names the settings use for a parameter row.
    public String getName() { return path; }
    public String getStrValue() { return title; }
    public Integer getIntValue() { return state; }
}
