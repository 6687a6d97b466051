/*
 * Builds an in-memory library of audio from the MediaStore external and internal volumes, groups
 * songs into FolderItem albums, and tracks which songs and albums the user has selected.
 * Everything is static: loadAllAlbums or searchAlbums fill the shared albums list (refresh picks
 * one), and the positional getters and prepareAlbum read it afterwards, so indexes hold only until
 * the next load. Selection methods keep selectedSongs and selectedAlbums in step with each item's
 * state or position flag and call the single ChangeListener, which must be set before any song
 * selection call. saveSelectedSongs hands the selection to the lazily created PlayerDbHelper and
 * empties it. Separate lookups query the MediaStore by path, media id or folder, or read tags
 * straight from a file.
 */
package com.cytevo.component.fileChooser;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cytevo.component.fileChooser.path.PathUtils;
import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.ThisApplication;
import com.cytevo.soundtest.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hold information about albums, artists, and songs. Singleton style
 */
public class MusicLibrary {

    /**
     * Held for callers through setSortMode and getSortMode; the loaders here always sort albums by
     * name whatever this holds.
     */
    private static int sortMode;
    /**
     * Stays null until the first getDbHelper call, so reach it through getDbHelper rather than
     * directly.
     */
    private static PlayerDbHelper dbHelper;
    /**
     * Set by refresh for the length of a load so that an overlapping refresh call returns without
     * clearing albums while they are being built.
     */
    private static boolean isLoading;
    /**
     * Only one receiver; each setListener call replaces the previous one. Song selection methods
     * call it with no null check, so it must be set before them.
     */
    private static ChangeListener listener;

    /**
     * Every MediaStore loop queries the external volume first and the internal one second;
     * filesUri is the generic Files table, used only by getFilePathById.
     */
    private static final Uri externalAudioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri internalAudioUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");
    /**
     * One FolderItem per computed album id, each holding at least one song; rebuilt and re-sorted
     * by name on every load, and the positional getters index into it.
     */
    private static List<FolderItem> albums = new ArrayList<FolderItem>();
    private static Map<String, Bitmap> artCache = new HashMap<>();
    /**
     * When filled through selectSong, holds at most one entry per file path; each entry has state
     * 1 while it is here.
     */
    private static List<FileGroup> selectedSongs = new ArrayList<FileGroup>();
    /**
     * A concurrent queue so the deselect methods can remove entries while iterating without
     * ConcurrentModificationException. Queued albums have position 1.
     */
    private static ConcurrentLinkedQueue<FolderItem> selectedAlbums = new ConcurrentLinkedQueue<FolderItem>();
    /**
     * The same list object is returned by every searchFolderTracks call and cleared at its start,
     * so a caller's earlier result is emptied by the next search.
     */
    private static List<Map<String, FileInfoBase>> folderTracks = new ArrayList<>();

    /**
     * Linear scan on the computed album id, not the MediaStore ALBUM_ID; -1 tells the loaders to
     * start a new group. Null entries are skipped.
     */
    private static int indexOfAlbum(long id) {
        for (int i = 0; i < albums.size(); i++) {
            FolderItem album = albums.get(i);
            if (album != null && album.getAlbumId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param song must have valid ALBUM_ID and _ID columns
     */
    public static Bitmap loadAlbumArt(FileInfoBase song) {
        Bitmap bmp=null;
        // Null for a null song or path, a negative album id, or a file under /system/media/; none
        // of these reach the art loader.
        if (song == null || song.getPath()==null) {
            return null;
        }
        if(song.getAlbumId()<0){
            return null;
        }
        if (song.getPath().startsWith("/system/media/")) {
            return null;
        }

        // An Activity is needed only for the permission check and request; the SongActionHelper
        // activity wins over the main activity, and with neither the method returns null.
        Activity activity = null;
        if (SongActionHelper.getCurrentActivity() != null) {
            activity = SongActionHelper.getCurrentActivity();
        } else if (PlayerSettings.getMainActivity() != null) {
            activity = PlayerSettings.getMainActivity();
        }else{
            return bmp;
        }

        // Without storage permission this call only asks for it and returns null; art is loaded on
        // a later call once the permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
        } else {
            // Passes the _ID and the ALBUM_ID, as the loaders store them.
            bmp=AlbumArtLoader.loadAlbumArt(ThisApplication.getAppContext(),song.getOriginalSongId(),song.getOriginalAlbumId(),true,true);
        }
        return bmp;
    }


    /**
     * Lazily creates the helper with the application context, database name and version shown;
     * later calls return the same instance.
     */
    public static PlayerDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new PlayerDbHelper(ThisApplication.getAppContext(), "YMXSoundRepeator.db", null, 5);
        }
        return dbHelper;
    }


    /**
     * Returns the first song in any album whose computed songId equals id, or null; only what the
     * last load put in albums is searched.
     */
    public static FileGroup findSongById(int id) {
        for (FolderItem album : albums) {
            List<FileGroup> songs = album.getChildren();
            if (songs != null && songs.size() != 0) {
                for (FileGroup song : songs) {
                    if (song.getSongId() == id) {
                        return song;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Positions follow the albums order after the last load's name sort; values out of range throw
     * IndexOutOfBoundsException from List.get.
     */
    public static Object getSongAt(int groupPosition, int childPosition) {
        FolderItem album = albums.get(groupPosition);
        return album.getChildren().get(childPosition);
    }

    public static void setListener(ChangeListener l) {
        listener = l;
    }


    public static void selectSong(FileGroup song) {
        // Null songs and songs without a path are ignored, since the duplicate check below needs
        // the path.
        if (song == null) {
            return;
        }
        if (song.getPath() == null) {
            return;
        }
        // Duplicates are found by file path (DATA), so two objects for the same
        // file are selected once.
        for (FileGroup songItem : selectedSongs) {
            if (songItem != null && songItem.getPath() != null && songItem.getPath().equals(song.getPath())) {
                return;
            }
        }
        // Marks the song selected (state 1) and notifies; a duplicate returns earlier, without
        // notifying.
        selectedSongs.add(song);
        song.setState(1);
        listener.onChanged();
    }

    /**
     * Performs a complete scan and refresh of the library, optionally
     * filtered by a search string.
     */
    public static void refresh(String searchString) {
        // A call made while another load runs returns at once and leaves albums as that load
        // builds them.
        if (isLoading) {
            return;
        }
        isLoading = true;
        if (albums != null) {
            albums.clear();
        }
        // A null, empty or whitespace-only string loads everything; otherwise the untrimmed string
        // becomes the key, so "  rock " searches for "%  rock %".
        if (searchString == null || searchString.trim().length() == 0) {
            loadAllAlbums();
        } else {
            searchAlbums(searchString);
        }
        isLoading = false;
    }

    /**
     * True only when no child has state 0; an album with no children counts as fully selected, a
     * null album as not.
     */
    public static boolean isAlbumFullySelected(FolderItem album) {
        if (album == null) {
            return false;
        }
        for (FileGroup song : album.getChildren()) {
            if (song.getState().intValue() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the computed album id, so pass FolderItem.getAlbumId values here, not MediaStore
     * ALBUM_ID values.
     */
    public static FolderItem findAlbumById(int id) {
        for (FolderItem sys : albums) {
            if (sys.getAlbumId() == id) {
                return sys;
            }
        }
        return null;
    }

    public static List<FolderItem> searchAlbums(String key) {
        // Clears albums first; the returned list is albums itself, so callers holding it see it
        // rebuilt in place.
        if (albums != null) {
            albums.clear();
        }

        // The same nine columns every MediaStore query here uses; getColumnIndexOrThrow below
        // needs each of them.
        final String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TRACK,
                MediaStore.MediaColumns.DATA
        };
        // Pass 0 reads the external volume, pass 1 the internal one; songs from both land in one
        // set of groups, so one album name on both volumes forms a single album.
        for (int i = 0; i < 2; i++) {
            Uri uri = i == 0 ? externalAudioUri : internalAudioUri;
            Context context = ThisApplication.getAppContext();
            // The key is wrapped in % on both sides and matched against album, artist, display
            // name and title with OR, so a row matches if any one field contains it; % or _ inside
            // the key act as LIKE wildcards. Rows come ordered by title.
            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    MediaStore.Audio.Media.ALBUM + " like ? or " + MediaStore.Audio.Media.ARTIST + " like ? or " + MediaStore.Audio.Media.DISPLAY_NAME + " like ? or  " + MediaStore.Audio.Media.TITLE + " like ?",
                    new String[]{"%" + key + "%", "%" + key + "%", "%" + key + "%", "%" + key + "%"},
                    MediaStore.Audio.Media.TITLE);
            final int albumIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            final int albumIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            final int artistIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            final int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            final int titleIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            final int durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            final int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            final int trackIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
            final int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

            while (cursor.moveToNext()) {
                FileGroup song = new FileGroup();
                // New FileGroup objects start at state 0, even for files already held in
                // selectedSongs.
                song.setState(0);
                try {
                    song.setOriginalAlbumId(cursor.getLong(albumIdIdx));
                    song.setAlbumName(cursor.getString(albumIdx));
                    if (AppUtils.isBlank(song.getAlbumName())) {
                        // The group key is the name's hash shifted right two bits and made
                        // non-negative: hash -9 gives -9 >> 2 = -3, stored as 3; hash 8 gives 2.
                        // After the shift the value is above Integer.MIN_VALUE, so abs never
                        // returns a negative id. Names whose hashes give the same result share one
                        // group, and blank names all go to "<unknown>".
                        song.setAlbumId(Math.abs("<unknown>".hashCode() >> 2));
                        song.setAlbumName("<unknown>");
                    } else {
                        song.setAlbumId(Math.abs(song.getAlbumName().hashCode() >> 2));
                    }
                    song.setArtist(cursor.getString(artistIdx));
                    song.setOriginalSongId(cursor.getLong(idIdx));
                    song.setTitle(cursor.getString(titleIdx));
                    song.setDuration(cursor.getLong(durationIdx));
                    song.setDisplayName(cursor.getString(nameIdx));
                    song.setPath(cursor.getString(dataIdx));
                    // Rows without a path or display name are dropped, since selection matching
                    // and the song id need them.
                    if (AppUtils.isBlank(song.getPath()) || AppUtils.isBlank(song.getDisplayName())) {
                        continue;
                    }
                    // Mixes MediaStore _ID with the display name's hash in long arithmetic, then
                    // shifts and takes abs: _ID 40 and hash 100 give 140 >> 2 = 35; _ID 10 and
                    // hash -50 give -40 >> 2 = -10, stored as 10.
                    long songId = (cursor.getLong(idIdx) + song.getDisplayName().hashCode()) >> 2;
                    song.setSongId(Math.abs(songId));
                    song.setTrack(cursor.getInt(trackIdx));
                } catch (Exception e) {
                    // A column read that throws skips only this row; the rest of the cursor is
                    // still read.
                    continue;
                }


                // Adds the song to the group with its computed album id, or starts a new group
                // whose name, artist and MediaStore album id come from this first song.
                int albumIndex = indexOfAlbum(song.getAlbumId());
                if (albumIndex != -1) {
                    FolderItem album = albums.get(albumIndex);
                    album.getChildren().add(song);
                } else {
                    FolderItem album = new FolderItem();
                    album.setAlbumId(song.getAlbumId());
                    album.setAlbumName(song.getAlbumName());
                    album.setArtist(song.getArtist());
                    // Position 0 marks the album as not in selectedAlbums; selectAlbum sets it to
                    // 1.
                    album.setPosition(0);
                    album.setOriginalAlbumId(song.getOriginalAlbumId());
                    album.getChildren().add(song);
                    albums.add(album);
                }
            }
            cursor.close();
        }
        // Groups sort by name with String.compareTo, which is case-sensitive: "Zed" comes before
        // "abc" because uppercase letters have lower code units. Songs inside a group keep cursor
        // order, external rows before internal ones.
        if (albums.size() > 0){
            Comparator<FolderItem> compare=new Comparator<FolderItem>() {
                @Override
                public int compare(FolderItem lhs, FolderItem rhs) {
                    return lhs.getAlbumName().compareTo(rhs.getAlbumName());
                }
            };
            Collections.sort(albums, compare);
        }

        return albums;
    }


    public static void clearSelectedAlbums() {
        // Resets each queued album's position to 0 before emptying the queue; selectedSongs is
        // left as it is and the listener is not called.
        for (FolderItem album : selectedAlbums) {
            album.setPosition(0);
        }
        selectedAlbums.clear();
    }

    public static void selectAlbum(FolderItem item) {

        // Matching is by computed album id. Only the album is marked; its songs stay as they are
        // and the listener is not called, unlike selectAlbumAndSongs.
        for (FolderItem album : selectedAlbums) {
            if (album.getAlbumId() == item.getAlbumId()) {
                return;
            }
        }
        selectedAlbums.add(item);
        item.setPosition(1);
    }

    public static void deselectSong(FileGroup song) {
        // The stored entry is found by path, so a different object for the same file also
        // deselects it, and the state reset goes to the stored entry.
        if (song == null) {
            return;
        }
        if (song.getPath() == null) {
            return;
        }
        for (FileGroup songItem : selectedSongs) {
            if (songItem != null && songItem.getPath() != null && songItem.getPath().equals(song.getPath())) {
                // Returning right after remove matters: continuing the for-each over the ArrayList
                // after a removal may throw ConcurrentModificationException.
                selectedSongs.remove(songItem);
                songItem.setState(0);
                listener.onChanged();
                return;
            }
        }

    }

    public static int getAlbumSongCount(int pos) {
        // Child count of the album at pos in the sorted albums list.
        return albums.get(pos).getChildren().size();
    }

    public static long saveSong(FileGroup song) {
        return getDbHelper().addSongToPlaylist(song);
    }


    /**
     *
     * @return list<Map<Folder,FileInfoBase>>
     */
    public static List<Map<String, FileInfoBase>> searchFolderTracks(String folderName) {
        // folderName should have no trailing slash, since it is compared with the part of each
        // path before its last slash.
        if (folderTracks != null) {
            folderTracks.clear();
        }

        final String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TRACK,
                MediaStore.MediaColumns.DATA
        };
        for (int i = 0; i < 2; i++) {
            Uri uri = i == 0 ? externalAudioUri : internalAudioUri;
            Context context = ThisApplication.getAppContext();
            // The LIKE prefix narrows rows to paths starting with folderName; it also takes deeper
            // subfolders and sibling names such as "/sdcard/Music2", which the check below drops.
            // Rows come ordered by display name.
            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    MediaStore.MediaColumns.DATA + " like ? ",
                    new String[]{folderName + "%"},
                    MediaStore.Audio.Media.DISPLAY_NAME);
            final int albumIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            final int albumIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            final int artistIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            final int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            final int titleIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            final int durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            final int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            final int trackIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
            final int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // One buffer is reused across rows and emptied at the start of each.
            StringBuffer sb = new StringBuffer();
            while (cursor.moveToNext()) {
                if (sb.length() > 0) {
                    sb.delete(0, sb.length());
                }
                FileInfoBase song = null;
                try {
                    if (AppUtils.isBlank(cursor.getString(dataIdx))) {
                        continue;
                    }
                    sb.append(cursor.getString(dataIdx));
                    // With folderName "/sdcard/Music": "/sdcard/Music/a.mp3" gives "/sdcard/Music"
                    // and is kept; "/sdcard/Music/live/b.mp3" gives "/sdcard/Music/live" and is
                    // skipped. A path with no slash makes substring throw, and the catch skips
                    // that row.
                    int lastIndex = sb.lastIndexOf("/");
                    // only files directly inside the folder, not in its subfolders
                    if (!folderName.equals(sb.substring(0, lastIndex))) {
                        continue;
                    }
                    // A plain FileInfoBase, not a FileGroup, so these results carry no selection
                    // state and are not added to albums.
                    song = new FileInfoBase();
                    song.setOriginalAlbumId(cursor.getLong(albumIdIdx));
                    song.setAlbumName(cursor.getString(albumIdx));
                    if (AppUtils.isBlank(song.getAlbumName())) {
                        song.setAlbumId(Math.abs("<unknown>".hashCode() >> 2));
                        song.setAlbumName("<unknown>");
                    } else {
                        song.setAlbumId(Math.abs(song.getAlbumName().hashCode() >> 2));
                    }
                    song.setArtist(cursor.getString(artistIdx));
                    song.setOriginalSongId(cursor.getLong(idIdx));
                    song.setTitle(cursor.getString(titleIdx));
                    song.setDuration(cursor.getLong(durationIdx));
                    song.setDisplayName(cursor.getString(nameIdx));
                    song.setPath(cursor.getString(dataIdx));
                    if (AppUtils.isBlank(song.getPath()) || AppUtils.isBlank(song.getDisplayName())) {
                        continue;
                    }
                    // Same album-id and song-id formulas as the album loaders, so a file found
                    // here gets the same ids as in albums.
                    long songId = (cursor.getLong(idIdx) + song.getDisplayName().hashCode()) >> 2;
                    song.setSongId(Math.abs(songId));

                    song.setTrack(cursor.getInt(trackIdx));
                } catch (Exception e) {
                    continue;
                }

                // Each entry is a one-element map keyed by the DISPLAY_NAME stored as displayName.
                // Entries follow the query's DISPLAY_NAME order, external volume first.
                Map<String, FileInfoBase> map = new HashMap<>();
                map.put(song.getDisplayName(), song);
                folderTracks.add(map);
            }
            cursor.close();
        }

        return folderTracks;
    }

    public static void clearSelectedSongs() {
        // Resets every selected song to state 0, empties the list and notifies once;
        // selectedAlbums and album positions are left alone.
        for (FileGroup song : selectedSongs) {
            song.setState(0);
        }
        selectedSongs.clear();
        listener.onChanged();
    }

    public static void selectAlbumAndSongs(FolderItem item) {
        // If an album with the same computed id is already queued, returns without touching its
        // songs or notifying.
        for (FolderItem album : selectedAlbums) {
            if (album.getAlbumId() == item.getAlbumId()) {
                return;
            }
        }
        selectedAlbums.add(item);
        item.setPosition(1);

        // Children go through selectSong's path check, so a song selected before is not added
        // twice.
        for (FileGroup song : item.getChildren()) {
            // selectSong notifies for each newly added song and a final notification follows the
            // loop; setState(1) also marks children that selectSong skipped for a null path or an
            // earlier selection.
            selectSong(song);
            song.setState(1);
        }
        listener.onChanged();
    }

    public static FileInfoBase findSongByPath(String path) {
        // Exact DATA match, external volume first; the internal volume is queried only when the
        // external one had no row. Returns null when neither matches.
        final String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TRACK,
                MediaStore.MediaColumns.DATA
        };
        FileInfoBase song = null;
        for (int i = 0; i < 2; i++) {
            Uri uri = i == 0 ? externalAudioUri : internalAudioUri;
            if (song != null) {
                break;
            }
            Context context = ThisApplication.getAppContext();
            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    MediaStore.MediaColumns.DATA+ " = ? ",
                    new String[]{path},
                    MediaStore.Audio.Media.DISPLAY_NAME);
            final int albumIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            final int albumIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            final int artistIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            final int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            final int titleIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            final int durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            final int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            final int trackIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
            final int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            // Only the first matching row is used; its display name feeds the song id through
            // hashCode, so it must be present.
            if (cursor.moveToNext()) {
                song = new FileInfoBase();
                song.setOriginalAlbumId(cursor.getLong(albumIdIdx));
                song.setAlbumName(cursor.getString(albumIdx));
                if (AppUtils.isBlank(song.getAlbumName())) {
                    song.setAlbumId(Math.abs("<unknown>".hashCode() >> 2));
                    song.setAlbumName("<unknown>");
                } else {
                    song.setAlbumId(Math.abs(song.getAlbumName().hashCode() >> 2));
                }
                song.setArtist(cursor.getString(artistIdx));
                song.setOriginalSongId(cursor.getLong(idIdx));
                song.setTitle(cursor.getString(titleIdx));
                song.setDuration(cursor.getLong(durationIdx));
                song.setDisplayName(cursor.getString(nameIdx));
                song.setOriginalSongId(cursor.getLong(idIdx));
                long songId = (cursor.getLong(idIdx) + song.getDisplayName().hashCode()) >> 2;
                song.setSongId(Math.abs(songId));
                song.setTrack(cursor.getInt(trackIdx));
                song.setPath(cursor.getString(dataIdx));

            }

            cursor.close();
        }

        return song;
    }


    public static Object prepareAlbum(int pos) {
        // Fills in the song count and artwork of the album at pos and returns it. Child 0 exists
        // for every group the loaders build, since a group is created with its first song. Artwork
        // may be null under loadAlbumArt's rules and is reloaded on each call.
        FolderItem album = albums.get(pos);
        album.setSongCount(album.getChildren().size());
        Bitmap artwork = loadAlbumArt(album.getChildren().get(0));
        album.setArtwork(artwork);
        return album;
    }

    public static void saveSelectedSongs() {
        // Copies the selection into a new list for addSongsToPlaylist, resetting each song to
        // state 0, then empties selectedSongs and notifies; queued albums keep position 1.
        PlayerDbHelper db = getDbHelper();
        List<FileInfoBase> songs = new ArrayList<FileInfoBase>();
        for (FileGroup song : selectedSongs) {
            songs.add(song);
            song.setState(0);
        }
        db.addSongsToPlaylist(songs);
        selectedSongs.clear();
        listener.onChanged();

    }

    public static void deselectAlbum(FolderItem item) {
        // Removes every queued album with the matching id, which the concurrent queue allows
        // mid-iteration; its songs stay selected and the listener is not called.
        if (item == null) {
            return;
        }
        for (FolderItem album : selectedAlbums) {
            if (album.getAlbumId() == item.getAlbumId()) {
                selectedAlbums.remove(album);
                album.setPosition(0);

            }
        }
    }

    public static FileInfoBase findSongByMediaId(String mediaId) {
        // Same lookup as findSongByPath but on MediaStore _ID; the one id string is tried on both
        // volumes, so an external match wins over an internal row with the same id.
        final String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TRACK,
                MediaStore.MediaColumns.DATA
        };
        FileInfoBase song = null;
        for (int i = 0; i < 2; i++) {
            Uri uri = i == 0 ? externalAudioUri : internalAudioUri;
            if (song != null) {
                break;
            }
            Context context = ThisApplication.getAppContext();
            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    MediaStore.Audio.Media._ID+ " = ? ",
                    new String[]{mediaId},
                    MediaStore.Audio.Media.DISPLAY_NAME);
            final int albumIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            final int albumIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            final int artistIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            final int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            final int titleIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            final int durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            final int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            final int trackIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
            final int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            if (cursor.moveToNext()) {
                song = new FileInfoBase();
                song.setOriginalAlbumId(cursor.getLong(albumIdIdx));
                song.setAlbumName(cursor.getString(albumIdx));
                if (AppUtils.isBlank(song.getAlbumName())) {
                    song.setAlbumId(Math.abs("<unknown>".hashCode() >> 2));
                    song.setAlbumName("<unknown>");
                } else {
                    song.setAlbumId(Math.abs(song.getAlbumName().hashCode() >> 2));
                }
                song.setArtist(cursor.getString(artistIdx));
                song.setOriginalSongId(cursor.getLong(idIdx));
                song.setTitle(cursor.getString(titleIdx));
                song.setDuration(cursor.getLong(durationIdx));
                song.setDisplayName(cursor.getString(nameIdx));
                song.setOriginalSongId(cursor.getLong(idIdx));
                long songId = (cursor.getLong(idIdx) + song.getDisplayName().hashCode()) >> 2;
                song.setSongId(Math.abs(songId));
                song.setTrack(cursor.getInt(trackIdx));
                song.setPath(cursor.getString(dataIdx));

            }

            cursor.close();
        }

        return song;
    }

    public static List<FolderItem> loadAllAlbums() {
        // Reads every audio row of both volumes with no filter, ordered by title, and groups them
        // as searchAlbums does; the result is the shared albums list.
        if (albums != null) {
            albums.clear();
        }
        final String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TRACK,
                MediaStore.MediaColumns.DATA
        };
        for (int i = 0; i < 2; i++) {
            Uri uri = i == 0 ? externalAudioUri : internalAudioUri;
            Context context = ThisApplication.getAppContext();
            Cursor cursor = context.getContentResolver().query(uri,
                    projection,
                    null,
                    null,
                    MediaStore.Audio.Media.TITLE);
            final int albumIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            final int albumIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            final int artistIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            final int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            final int titleIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            final int durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            final int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            final int trackIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
            final int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

            while (cursor.moveToNext()) {
                FileGroup song = new FileGroup();
                song.setState(0);
                long songId = 0;
                try {
                    song.setOriginalAlbumId(cursor.getLong(albumIdIdx));
                    song.setAlbumName(cursor.getString(albumIdx));
                    if (AppUtils.isBlank(song.getAlbumName())) {
                        song.setAlbumId(Math.abs("<unknown>".hashCode() >> 2));
                        song.setAlbumName("<unknown>");
                    } else {
                        song.setAlbumId(Math.abs(song.getAlbumName().hashCode() >> 2));
                    }
                    song.setArtist(cursor.getString(artistIdx));
                    song.setOriginalSongId(cursor.getLong(idIdx));
                    song.setTitle(cursor.getString(titleIdx));
                    song.setDuration(cursor.getLong(durationIdx));
                    song.setDisplayName(cursor.getString(nameIdx));
                    song.setPath(cursor.getString(dataIdx));

                    if (AppUtils.isBlank(song.getPath()) || AppUtils.isBlank(song.getDisplayName())) {
                        continue;
                    }
                    songId = (cursor.getLong(idIdx) + song.getDisplayName().hashCode()) >> 2;
                } catch (Exception e) {
                    continue;
                }

                // A failure while setting the song id or track also skips the row, as in the block
                // above.
                try {
                    song.setSongId(Math.abs(songId));
                    song.setTrack(cursor.getInt(trackIdx));
                } catch (Exception e) {
                    continue;
                }

                int albumIndex = indexOfAlbum(song.getAlbumId());
                if (albumIndex != -1) {
                    FolderItem album = albums.get(albumIndex);
                    album.getChildren().add(song);
                } else {
                    FolderItem album = new FolderItem();
                    album.setAlbumId(song.getAlbumId());
                    album.setAlbumName(song.getAlbumName());
                    album.setArtist(song.getArtist());
                    album.setPosition(0);
                    album.setOriginalAlbumId(song.getOriginalAlbumId());
                    album.getChildren().add(song);
                    albums.add(album);
                }
            }
            cursor.close();
        }
        if (albums.size() > 0){
            Comparator<FolderItem> compare=new Comparator<FolderItem>() {
                @Override
                public int compare(FolderItem lhs, FolderItem rhs) {
                    return lhs.getAlbumName().compareTo(rhs.getAlbumName());
                }
            };
            Collections.sort(albums, compare);
        }

        return albums;
    }

    /**
     * Called with no arguments after selected-song changes; receivers read the new state through
     * getSelectedSongs or the albums.
     */
    public interface ChangeListener {
        void onChanged();
    }

    public static void setSortMode(int sortMode) {
        MusicLibrary.sortMode = sortMode;
    }


    public static void deselectAlbumAndSongs(FolderItem item) {
        // For the matching queued album, resets each child to state 0 and removes it with
        // List.remove(Object), which matches by equals rather than the path comparison
        // deselectSong uses; the listener fires once per matching album and not at all when none
        // matches.
        if (item == null) {
            return;
        }
        for (FolderItem album : selectedAlbums) {
            if (album.getAlbumId() == item.getAlbumId()) {
                selectedAlbums.remove(album);
                album.setPosition(0);
                for (FileGroup song : album.getChildren()) {
                    song.setState(0);
                    selectedSongs.remove(song);
                }
                listener.onChanged();
            }
        }
    }

    public static int getAlbumCount() {
        return albums.size();
    }


    /**
     * Queries the external Files table, which covers all file types, for the row whose _ID is id
     * and returns its DATA path, or null when there is none.
     */
    public static String getFilePathById(String id){
        final String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
        };
        Context context = ThisApplication.getAppContext();
        Cursor cursor = context.getContentResolver().query(filesUri,
                projection,
                MediaStore.Files.FileColumns._ID+ " = ? ",
                new String[]{id},
                null);
        final int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        final int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        String filePath=null;
        if (cursor.moveToNext()) {
            long songId = (cursor.getLong(idIdx)) ;
            filePath=cursor.getString(dataIdx);
        }
        cursor.close();
        return filePath;
    }

    public static int getSortMode() {
        return sortMode;
    }

    /**
     * Reads tags through the retriever held by LocalPlaybackService, so it changes that
     * retriever's data source. No MediaStore ids are set here; only albumId is derived, by the
     * usual name-hash formula.
     */
    public static FileInfoBase readMetadata(String path) {
        LocalPlaybackService.metadataRetriever.setDataSource(path);
        FileInfoBase song = new FileInfoBase();
        String albumName = LocalPlaybackService.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String title = LocalPlaybackService.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String durationStr = LocalPlaybackService.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = LocalPlaybackService.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String trackStr = LocalPlaybackService.metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        song.setAlbumName(albumName);
        if (AppUtils.isBlank(song.getAlbumName())) {
            song.setAlbumId(Math.abs("<unknown>".hashCode() >> 2));
            song.setAlbumName("<unknown>");
        } else {
            song.setAlbumId(Math.abs(song.getAlbumName().hashCode() >> 2));
        }
        song.setArtist(artist);
        // A missing title tag falls back to the folder name of path.
        if(title==null){
            title=PathUtils.getFolderName(path);
            song.setTitle(title);
        }else{
            song.setTitle(title);
        }
        song.setDisplayName(PathUtils.getFileName(path));
        // A file without duration or track-number metadata gets 0; a track number may read "3/12".
        song.setDuration(durationStr == null ? 0 : Long.valueOf(durationStr));
        // split keeps the text before the first slash; a duration or track value that is not a
        // number makes valueOf throw NumberFormatException out of this method.
        song.setTrack(trackStr == null ? 0 : Integer.valueOf(trackStr.split("/")[0]));
        song.setPath(path);
        return song;
    }

    /**
     * Returns the live list, not a copy; changes made through it bypass the state flags and the
     * listener.
     */
    public static List<FileGroup> getSelectedSongs(){
        return selectedSongs;
    }

}
