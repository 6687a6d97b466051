/*
 * Extends FileItem with a position and a list of child FileGroups, and maps album properties onto
 * the inherited fields.
 */
package com.cytevo.component.fileChooser;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class FolderItem extends FileItem{
    private Integer position;
    /**
     * The child list is created empty for each item and returned directly, so callers add to it in
     * place.
     */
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

    // The names the audio library uses for an album.
    public long getAlbumId() { return getId(); }
    /**
     * Album id uses id, album name uses name, artist is stored in path, original album id in date,
     * song count in type and artwork in icon, so setting the artist also changes getPath.
     */
    public void setAlbumId(long albumId) { setId(albumId); }
    public String getAlbumName() { return getName(); }
    public void setAlbumName(String albumName) { setName(albumName); }
    public String getArtist() { return getPath(); }
    public void setArtist(String artist) { setPath(artist); }
    public void setOriginalAlbumId(long originalAlbumId) { setDate(originalAlbumId); }
    public int getSongCount() { return getType(); }
    public void setSongCount(int songCount) { setType(songCount); }
    public Bitmap getCover() { return getIcon(); }
    public void setArtwork(Bitmap artwork) { setIcon(artwork); }
}
