/*
 * Keeps a SQLite store with four tables: a playlist of audio files, a play history, collected
 * sentences (loop ranges inside a song) and a name/value parameter map. It reads and writes them
 * for the rest of the app. Most methods share one writable handle, the field database, which is
 * opened on first use. Playlist reads fill the static playlistEntries cache, and the reorder
 * methods then change both that cache and the orderNum column, so loadPlaylist has to run before
 * them. Sentence queries attach each sentence to a FileGroup song kept in the static songList,
 * which is sorted by title.
 */
package com.cytevo.component.fileChooser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThisApplication;
import com.cytevo.soundtest.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate for a new file and onUpgrade when the
 * stored version is lower than the version passed to the constructor, the first time a handle is
 * opened.
 */
public class PlayerDbHelper extends SQLiteOpenHelper {

    /**
     * Cached playlist in orderNum order, rebuilt by loadPlaylist. Each element is a map with
     * exactly one key, the row id, mapped to its ItemMeta. The field is static, so every instance
     * of this helper shares one list.
     */
    public static List<Map<Integer, ItemMeta>> playlistEntries = new ArrayList<>();
    /**
     * Songs built from collected sentences. loadAllSongs and searchSongs clear and rebuild it, and
     * it is sorted by title after each rebuild; other sentence queries can reuse songs already in
     * it.
     */
    public static List<FileGroup> songList = new ArrayList<>();
    /**
     * Cache returned by loadHistory. It is cleared and refilled on each call, so every caller
     * holds the same list object.
     */
    private static List<HistoryItem> historyList = new ArrayList<>();

    /**
     * Table names used in most queries. onCreate, addNewColumns, the upgrade helpers and several
     * statements spell the names out literally, so renaming a table needs edits in both kinds of
     * place.
     */
    private final String playlistTable = "playlist";
    private final String historyTable = "history";
    private final String collectedTable = "collectedsentence";
    private final String paramTable = "parammap";

    /**
     * Shared writable handle. It stays null until the first method that needs it calls
     * getWritableDatabase, and it is then reused for the life of this object.
     */
    private SQLiteDatabase database;
    private Context context = null;

    /**
     * Passes name, factory and version straight to SQLiteOpenHelper; that version decides whether
     * onCreate or onUpgrade runs when the handle is first opened.
     */
    public PlayerDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Builds all four tables for a new file, then runs addNewColumns so a fresh database gets the
     * same extra columns and parameter rows that an upgrade from version 1 adds, and then seeds
     * the remaining parameter rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is autoincrement, so ids of deleted rows are not handed out again. orderNum holds the
        // 1-based playing position, which removePlaylistItems renumbers from 1 and which the add
        // methods extend as count plus one.
        db.execSQL("create table playlist( id integer primary key autoincrement, " +
                "version integer, " +
                "orderNum integer , " +
                "type integer, " +
                "album_id integer, " +
                "albumName text, " +
                "artist text, " +
                "song_id integer, " +
                "title text, " +
                "duration integer, " +
                "displayName text, " +
                "track integer, " +
                "data text, rtext text, rreal real, rinteger integer )");
        // History rows have no position column; recency comes from the id alone, and the newest
        // row has the largest id.
        db.execSQL("create table history( id integer primary key autoincrement, " +
                "version integer, " +
                "type integer, " +
                "album_id integer, " +
                "albumName text, " +
                "artist text, " +
                "song_id integer, " +
                "title text, " +
                "duration integer, " +
                "displayName text, " +
                "track integer, " +
                "data text )");
        // Each row is one collected sentence: a loop range in a song plus its own copy of that
        // song's metadata, so a sentence can be listed without any playlist row.
        db.execSQL("create table collectedsentence( id integer primary key autoincrement, " +
                "version integer, " +
                "type integer, " +
                "sentenceName text, " +
                "loopStart  integer, " +
                "loopEnd  integer, " +
                "album_id integer, " +
                "albumName text, " +
                "artist text, " +
                "song_id integer, " +
                "title text, " +
                "duration integer, " +
                "displayName text, " +
                "track integer, " +
                "data text )");

        // Name/value store: each parameter is one row keyed by paramname, with the value in
        // strvalue, intvalue or realvalue depending on its type. paramname has no unique
        // constraint, so inserting one name twice leaves two rows.
        db.execSQL("create table parammap( id integer primary key autoincrement, " +
                "version integer, " +
                "paramname text, " +
                "strvalue text, " +
                "intvalue  integer, " +
                "realvalue  real )");

        // Runs before the inserts below, so the extra columns exist before any other code reads
        // the tables. It also inserts its own set of parameter rows.
        addNewColumns(db);

        //init params
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"followReadTimes", 0});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"loopEndAdjustTimes", 0});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"limitFollowReadTimes", 70});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"limitLoopEndAdjustTimes", 90});

        // These three step parameters are seeded only here for new files. The upgrade path does
        // not insert them, so on an upgraded file getIntParam returns null for deltastep,
        // loopstartstep and loopendstep.
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"deltastep", 6});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"loopstartstep", 10});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"loopendstep", 10});
    }

    /**
     * Rebuilds the static playlistEntries cache from the playlist table in orderNum order and
     * returns that same list object, not a copy. The sort clause names ordernum; it matches
     * orderNum because SQLite column names are not case-sensitive.
     */
    public List<Map<Integer, ItemMeta>> loadPlaylist() {
        // The list is cleared first, so any holder of the returned list sees it empty until the
        // refill below finishes.
        playlistEntries.clear();
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Cursor cursor = database.query(playlistTable, null, null, null, null, null, "ordernum");
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, for
        // example originalAlbumId on a table that never went through addNewColumns.
        int id_col = cursor.getColumnIndexOrThrow("id");
        int orderNum_col = cursor.getColumnIndexOrThrow("orderNum");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");
        // moveToFirst returns false on an empty table, so the do/while body runs only when at
        // least one row exists, and the cache then stays empty.
        if (cursor.moveToFirst()) {
            do  {
                Map<Integer, ItemMeta> entry = new HashMap<>();
                ItemMeta itemMeta = new ItemMeta();
                FileInfoBase fileInfo = new FileInfoBase();
                itemMeta.setId(cursor.getInt(id_col));
                itemMeta.setOrderNum(cursor.getInt(orderNum_col));
                // Checked state is not stored in this table, so every loaded entry starts
                // unchecked.
                itemMeta.setChecked(0);
                itemMeta.setType(cursor.getInt(type_col));
                fileInfo.setAlbumId(cursor.getLong(album_id_col));
                fileInfo.setAlbumName(cursor.getString(album_col));
                fileInfo.setArtist(cursor.getString(artist_col));
                fileInfo.setTitle(cursor.getString(title_col));
                fileInfo.setDuration(cursor.getLong(duration_col));
                fileInfo.setDisplayName(cursor.getString(display_name_col));
                fileInfo.setSongId(cursor.getLong(song_id_col));
                fileInfo.setTrack(cursor.getInt(track_col));
                fileInfo.setData(cursor.getString(path_col));
                fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
                fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));
                itemMeta.setFileInfo(fileInfo);
                // The single key is the row id. findPlaylistEntry, removePlaylistItems and the
                // move methods read it back with keySet().iterator().next().
                entry.put(itemMeta.getId(), itemMeta);
                playlistEntries.add(entry);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return playlistEntries;
    }

    /**
     * Returns the cache without querying; it stays empty until loadPlaylist has run.
     */
    public List<Map<Integer, ItemMeta>> getPlaylistEntries() {
        return playlistEntries;
    }

    /**
     * Refills historyList newest first. Because addToHistory deletes and reinserts a replayed
     * file, that file gets the highest id and comes first in the descending id sort.
     */
    public List<HistoryItem> loadHistory() {
        historyList.clear();

        if(database == null) {
            database = this.getWritableDatabase();
        }
        // id desc gives most recent first; the history table has no other ordering column.
        Cursor cursor = database.query(historyTable, null, null, null, null, null, "id desc");
        int id_col = cursor.getColumnIndexOrThrow("id");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");

        if (cursor.moveToFirst()) {
            do  {
                HistoryItem historyItem = new HistoryItem();
                FileInfoBase fileInfo = new FileInfoBase();
                fileInfo.setAlbumId(cursor.getLong(album_id_col));
                fileInfo.setAlbumName(cursor.getString(album_col));
                fileInfo.setArtist(cursor.getString(artist_col));
                fileInfo.setTitle(cursor.getString(title_col));
                fileInfo.setDuration(cursor.getLong(duration_col));
                fileInfo.setDisplayName(cursor.getString(display_name_col));
                fileInfo.setSongId(cursor.getLong(song_id_col));
                fileInfo.setTrack(cursor.getInt(track_col));
                fileInfo.setData(cursor.getString(path_col));
                fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
                fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));

                historyItem.setId(cursor.getInt(id_col));
                historyItem.setFileInfo(fileInfo);
                historyList.add(historyItem);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return historyList;
    }

    /**
     * Adds originalAlbumId and originalSongId to the three content tables, adds the passed,
     * ischecked and submited flags to collectedsentence, and inserts a set of parameter rows. It
     * is called from onCreate and from onUpgrade when coming from version 1. ALTER TABLE ADD
     * COLUMN fails when the column already exists, so running it twice on one file throws.
     */
    private void addNewColumns(SQLiteDatabase db) {

        db.execSQL("alter table playlist add column originalAlbumId integer");
        db.execSQL("alter table playlist add column originalSongId integer");

        db.execSQL("alter table history add column originalAlbumId integer");
        db.execSQL(" alter table history add column originalSongId integer");

        db.execSQL("alter table collectedsentence  add column originalAlbumId integer");
        db.execSQL(" alter table collectedsentence  add column originalSongId integer");
        db.execSQL(" alter table collectedsentence  add column passed integer");
        db.execSQL(" alter table collectedsentence  add column ischecked integer");
        db.execSQL(" alter table collectedsentence  add column submited integer");


        // These rows set intvalue and leave strvalue null, except speedLevels, which sets
        // strvalue. getIntParam and getStringParam each read only one of these columns, so a
        // parameter has to be read with the matching getter.
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"thelastplayposition", 0});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"sentenceIdInReviewing", 0});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"indexOfToPlaySongInReviewMode", -1});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"indexOfToPlaySentenceInToPlaySong", -1});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"play_mode", 0});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"idxOfSpeed", 5});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"orderOfPlaying", 0});
        db.execSQL("insert into parammap(paramname, strvalue) values(?,?)", new Object[]{"speedLevels", "0,3,5,9,11"});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"ffStep", 2});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"rwStep", 2});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"loopEndPauseDur", 2});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"TimerOfCloseApp", 2});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"autoSplitSentence", 0});
    }

    /**
     * Wraps a browser item's file info as a new entry placed after the current last position. It
     * returns the result of insertPlaylistRow (the new row id, 0 when the path is already listed,
     * -1 when the insert fails) or -1 for a null item. synchronized serialises it with the other
     * synchronized add methods on this instance, so two of them cannot read the same count.
     */
    public synchronized long addEntryToPlaylist(FileBrowserItem browserItem) {
        if (browserItem == null)
            return -1;
        ItemMeta itemMeta = new ItemMeta();
        itemMeta.setFileInfo(browserItem.getFileInfo());
        itemMeta.setChecked(0);
        itemMeta.setType(1);
        // Count plus one assumes orderNum runs from 1 to n without gaps; with 3 rows the new item
        // gets position 4.
        itemMeta.setOrderNum(getPlaylistCount() + 1);
        long id = insertPlaylistRow(itemMeta);
        return id;
    }

    /**
     * Same as addEntryToPlaylist, but it takes the file info directly instead of a browser item.
     */
    public synchronized long addSongToPlaylist(FileInfoBase song) {
        if (song == null)
            return -1;
        ItemMeta itemMeta = new ItemMeta();
        itemMeta.setFileInfo(song);
        itemMeta.setChecked(0);
        itemMeta.setType(1);
        itemMeta.setOrderNum(getPlaylistCount() + 1);
        long id = insertPlaylistRow(itemMeta);
        return id;
    }

    // Returns 0 without inserting when the file is already in the playlist
    public long insertPlaylistRow(ItemMeta itemMeta) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        // Duplicates are detected by the data column (the file path) only, so the same path with
        // other metadata still counts as already listed.
        if (findPlaylistIdByPath(itemMeta.getFileInfo().getData()) != -1) {
            return 0;
        }
        long id;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // type is written as 1 here whatever value the ItemMeta holds.
            values.put("type", 1);
            values.put("ordernum", itemMeta.getOrderNum());
            values.put("album_id", itemMeta.getFileInfo().getAlbumId());
            values.put("albumName", itemMeta.getFileInfo().getAlbumName());
            values.put("artist", itemMeta.getFileInfo().getArtist());
            values.put("song_id", itemMeta.getFileInfo().getSongId());
            values.put("title", itemMeta.getFileInfo().getTitle());
            values.put("duration", itemMeta.getFileInfo().getDuration());
            values.put("displayName", itemMeta.getFileInfo().getDisplayName());
            values.put("track", itemMeta.getFileInfo().getTrack());
            values.put("data", itemMeta.getFileInfo().getData());
            values.put("originalAlbumId", itemMeta.getFileInfo().getOriginalAlbumId());
            values.put("originalSongId", itemMeta.getFileInfo().getOriginalSongId());
            // SQLiteDatabase.insert returns -1 on failure instead of throwing; that -1 is passed
            // back to the caller after the transaction ends.
            id = database.insert(playlistTable, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return id;
    }

    /**
     * Appends browser items in list order, skips those whose path is already present, inserts each
     * in its own transaction, and then shows a summary toast. A failed insert shows a failure
     * toast and throws; that item is rolled back, while items inserted before it stay.
     */
    public synchronized void addEntriesToPlaylist(List<FileBrowserItem> fileItemList) {
        if (fileItemList == null || fileItemList.size() == 0) {
            return;
        }

        if(database == null) {
            database = this.getWritableDatabase();
        }

        // The count is read once, and currentLength then tracks the last used position in memory
        // for the rest of the loop.
        int currentLength = getPlaylistCount();
        for(int i = 0; i < fileItemList.size(); i++) {
            FileBrowserItem browserItem = fileItemList.get(i);
            ItemMeta itemMeta = new ItemMeta();
            itemMeta.setFileInfo(browserItem.getFileInfo());
            itemMeta.setChecked(0);
            itemMeta.setType(1);
            // The pre-increment takes the next position, and the decrement below gives it back
            // when the path is a duplicate. Example: with 5 rows and items A (new), B (duplicate),
            // C (new), A gets 6, B is skipped and C gets 7.
            itemMeta.setOrderNum(++currentLength);
            if (findPlaylistIdByPath(itemMeta.getFileInfo().getData()) != -1) {
                currentLength--;
                continue;
            }

            ContentValues values = new ContentValues();
            values.put("type", 1);
            values.put("ordernum", itemMeta.getOrderNum());
            values.put("album_id", itemMeta.getFileInfo().getAlbumId());
            values.put("albumName", itemMeta.getFileInfo().getAlbumName());
            values.put("artist", itemMeta.getFileInfo().getArtist());
            values.put("song_id", itemMeta.getFileInfo().getSongId());
            values.put("title", itemMeta.getFileInfo().getTitle());
            values.put("duration", itemMeta.getFileInfo().getDuration());
            values.put("displayName", itemMeta.getFileInfo().getDisplayName());
            values.put("track", itemMeta.getFileInfo().getTrack());
            values.put("data", itemMeta.getFileInfo().getData());
            values.put("originalAlbumId", itemMeta.getFileInfo().getOriginalAlbumId());
            values.put("originalSongId", itemMeta.getFileInfo().getOriginalSongId());

            database.beginTransaction();
            try {
                long id = database.insert(playlistTable, null, values);
                // An id below zero means the insert failed without throwing. The exception thrown
                // here ends the loop, and because setTransactionSuccessful has not run,
                // endTransaction rolls this insert back.
                if (id < 0) {
                    Toast.makeText(ThisApplication.getAppContext(), AppUtils.getResources().getString(R.string.toast_addto_playlist_failure), Toast.LENGTH_LONG).show();
                    throw new RuntimeException(AppUtils.getResources().getString(R.string.toast_addto_playlist_failure));
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

        }

        // The count in the toast is the size of the list passed in, duplicates included. When the
        // language code is not zh, the unit word gets an s when more than one item was passed.
        // Example: 3 items of which 1 was a duplicate still shows 3 with the plural unit.
        if(!"zh".equals(AppUtils.getLanguage())) {
            if(fileItemList.size() > 1) {
                Toast.makeText(ThisApplication.getAppContext(), fileItemList.size() + AppUtils.getResources().getString(R.string.unit_song) + "s" + AppUtils.getResources().getString(R.string.toast_items_addto_playlist_success), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(ThisApplication.getAppContext(), fileItemList.size() + AppUtils.getResources().getString(R.string.unit_song) + AppUtils.getResources().getString(R.string.toast_items_addto_playlist_success), Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(ThisApplication.getAppContext(), fileItemList.size() + AppUtils.getResources().getString(R.string.toast_items_addto_playlist_success), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Deletes the selected rows by id and renumbers every remaining row from 1 in its old order,
     * both in one transaction, so a failure leaves the rows and their numbers unchanged. The
     * cached playlistEntries list is not changed; loadPlaylist has to run again to reflect the
     * deletion.
     */
    public void removePlaylistItems(List<Map<Integer, ItemMeta>> selectedList) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        // One placeholder per selected entry: three entries give id in (?,?,?). An empty list
        // gives id in (), which SQLite accepts and which matches no row.
        String[] ids = new String[selectedList.size()];
        StringBuffer inSet = new StringBuffer();
        int i = 0;
        for (Map<Integer, ItemMeta> entry : selectedList) {
            // Each entry map holds one key, the row id, which is bound as a string; SQLite's
            // integer affinity on id converts it for the comparison.
            ids[i] = entry.keySet().iterator().next().toString();
            inSet.append(i == 0 ? "?" : ",?");
            i++;
        }

        database.beginTransaction();
        try {
            database.execSQL("delete from " + playlistTable + " where id in (" + inSet + ")", ids);
            // 重置顺序号
            Cursor cursor = database.rawQuery("select id from " + playlistTable + " order by orderNum ", null);
            // Renumbering follows the old orderNum order. Example: rows at 1, 2, 3, 4 with the row
            // at 2 deleted become 1, 2, 3.
            if (cursor.moveToFirst()) {
                int orderNum = 1;
                do {
                    database.execSQL("update " + playlistTable + " set orderNum=? where id=?", new Integer[]{orderNum++, cursor.getInt(0)});
                } while(cursor.moveToNext());
            }
            cursor.close();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the one-key map for a row id. synchronized only excludes the other synchronized
     * methods of this instance; loadPlaylist, which refills the cache, is not among them.
     */
    public synchronized Map<Integer, ItemMeta> findPlaylistEntry(Integer id) {
        // With no cached entries this falls back to a database lookup by id. Otherwise each cached
        // entry is matched on its map key, the row id, and null comes back when none matches.
        if (playlistEntries.isEmpty()) {
            return getPlaylistEntryById(id);
        }

        Integer key = -1;
        for (Map<Integer, ItemMeta> entry : playlistEntries) {
            key = entry.keySet().iterator().next();
            // Compares int values, because == on two Integer objects compares references and can
            // fail for ids outside the small boxed-value cache.
            if (key.intValue() == id.intValue())
                return entry;
        }
        return null;
    }

    /**
     * Reads one playlist row by id into a fresh one-key map, or returns null when no row has that
     * id. playlistEntries is not touched.
     */
    public Map<Integer, ItemMeta> getPlaylistEntryById(Integer itemId) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Map<Integer, ItemMeta> result = null;
        // id is the primary key, so at most one row matches and the sort clause has no effect on
        // the result.
        Cursor cursor = database.query(playlistTable, null, "id = ?", new String[] { itemId.toString() }, null, null, "ordernum");
        int id_col = cursor.getColumnIndexOrThrow("id");
        int orderNum_col = cursor.getColumnIndexOrThrow("orderNum");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");

        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            ItemMeta itemMeta = new ItemMeta();
            FileInfoBase fileInfo = new FileInfoBase();
            itemMeta.setId(cursor.getInt(id_col));
            itemMeta.setOrderNum(cursor.getInt(orderNum_col));
            // the playlist table has no checked column
            itemMeta.setChecked(0);
            itemMeta.setType(cursor.getInt(type_col));
            fileInfo.setAlbumId(cursor.getLong(album_id_col));
            fileInfo.setAlbumName(cursor.getString(album_col));
            fileInfo.setArtist(cursor.getString(artist_col));
            fileInfo.setTitle(cursor.getString(title_col));
            fileInfo.setDuration(cursor.getLong(duration_col));
            fileInfo.setDisplayName(cursor.getString(display_name_col));
            fileInfo.setSongId(cursor.getLong(song_id_col));
            fileInfo.setTrack(cursor.getInt(track_col));
            fileInfo.setData(cursor.getString(path_col));
            fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
            fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));
            itemMeta.setFileInfo(fileInfo);
            result.put(itemMeta.getId(), itemMeta);
        }
        cursor.close();
        return result;
    }

    /**
     * Linear search of the static songList by song id; it returns the first match or null, and
     * null elements are skipped. queryCollectedSentences uses it to attach each sentence to a song
     * already built.
     */
    private static FileGroup findSongById(long song_id) {
        for (int i = 0; i < songList.size(); i++) {
            FileGroup song = songList.get(i);
            if (song != null && song.getSongId() == song_id) {
                return song;
            }
        }
        return null;
    }

    /**
     * Clears songList and lets queryCollectedSentences refill it with one FileGroup per song id
     * that has at least one sentence, sorted by title. The flat sentence list that the query also
     * returns is dropped.
     */
    public List<FileGroup> loadAllSongs() {
        songList.clear();
        // All filters are null, so every collected sentence row is read.
        queryCollectedSentences(null, null, null, null, null, null, null, true);
        return songList;
    }

    /**
     * Sets duration on every playlist row whose data equals the path; when none matches nothing
     * changes and no error is raised.
     */
    public void updatePlaylistDuration(String path, long duration) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("duration", duration);
            database.update(playlistTable, values, "data = ?", new String[] { path });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same update as updatePlaylistDuration, applied to history rows with that path.
     */
    public void updateHistoryDuration(String path, long duration) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("duration", duration);
            database.update(historyTable, values, "data = ?", new String[] { path });
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the history row with the highest id, which is the file added most recently by
     * addToHistory, or null when the table is empty.
     */
    public HistoryItem getLatestHistory() {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        HistoryItem historyItem = null;
        // limit 1 offset 0 fetches only that top row instead of reading the whole table.
        Cursor cursor = database.rawQuery("select * from " + historyTable + " order by id desc limit 1 offset 0", null);
        int id_col = cursor.getColumnIndexOrThrow("id");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");

        if (cursor.moveToFirst()) {
            historyItem = new HistoryItem();
            FileInfoBase fileInfo = new FileInfoBase();
            fileInfo.setAlbumId(cursor.getLong(album_id_col));
            fileInfo.setAlbumName(cursor.getString(album_col));
            fileInfo.setArtist(cursor.getString(artist_col));
            fileInfo.setTitle(cursor.getString(title_col));
            fileInfo.setDuration(cursor.getLong(duration_col));
            fileInfo.setDisplayName(cursor.getString(display_name_col));
            fileInfo.setSongId(cursor.getLong(song_id_col));
            fileInfo.setTrack(cursor.getInt(track_col));
            fileInfo.setData(cursor.getString(path_col));
            fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
            fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));

            historyItem.setId(cursor.getInt(id_col));
            historyItem.setFileInfo(fileInfo);
        }
        cursor.close();
        return historyItem;
    }

    /**
     * Same appending, duplicate skipping, per-row transaction, failure throw and summary toast as
     * addEntriesToPlaylist, but for plain FileInfoBase objects. currentLength is incremented at
     * the top of each pass and decremented on a skip, which gives the same numbering.
     */
    public synchronized void addSongsToPlaylist(List<FileInfoBase> songs) {
        if (songs == null || songs.size() == 0) {
            return;
        }

        int currentLength = getPlaylistCount();
        for (int i = 0; i < songs.size(); i++) {
            currentLength++;
            ItemMeta itemMeta = new ItemMeta();
            FileInfoBase song = songs.get(i);
            itemMeta.setFileInfo(song);
            itemMeta.setChecked(0);
            itemMeta.setType(1);
            itemMeta.setOrderNum(currentLength);
            // getPlaylistCount has already opened the handle before the loop, so this check only
            // matters on the first pass if that call failed to set it.
            if(database == null) {
                database = this.getWritableDatabase();
            }
            if (findPlaylistIdByPath(itemMeta.getFileInfo().getData()) != -1) {
                currentLength--;
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("type", 1);
            values.put("ordernum", itemMeta.getOrderNum());
            values.put("album_id", itemMeta.getFileInfo().getAlbumId());
            values.put("albumName", itemMeta.getFileInfo().getAlbumName());
            values.put("artist", itemMeta.getFileInfo().getArtist());
            values.put("song_id", itemMeta.getFileInfo().getSongId());
            values.put("title", itemMeta.getFileInfo().getTitle());
            values.put("duration", itemMeta.getFileInfo().getDuration());
            values.put("displayName", itemMeta.getFileInfo().getDisplayName());
            values.put("track", itemMeta.getFileInfo().getTrack());
            values.put("data", itemMeta.getFileInfo().getData());
            values.put("originalAlbumId", itemMeta.getFileInfo().getOriginalAlbumId());
            values.put("originalSongId", itemMeta.getFileInfo().getOriginalSongId());

            database.beginTransaction();
            try {
                long id = database.insert(playlistTable, null, values);
                if (id < 0) {
                    Toast.makeText(ThisApplication.getAppContext(), AppUtils.getResources().getString(R.string.toast_addto_playlist_failure), Toast.LENGTH_LONG).show();
                    throw new RuntimeException(AppUtils.getResources().getString(R.string.toast_addto_playlist_failure));
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        if(!"zh".equals(AppUtils.getLanguage())) {
            if(songs.size() > 1) {
                Toast.makeText(ThisApplication.getAppContext(), songs.size() + AppUtils.getResources().getString(R.string.unit_song) + "s" + AppUtils.getResources().getString(R.string.toast_items_addto_playlist_success), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(ThisApplication.getAppContext(), songs.size() + AppUtils.getResources().getString(R.string.unit_song) + AppUtils.getResources().getString(R.string.toast_items_addto_playlist_success), Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(ThisApplication.getAppContext(), songs.size() + AppUtils.getResources().getString(R.string.toast_items_addto_playlist_success), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the selected entries (from PlaylistManager.getSelected, in their list order) to
     * positions 1 to k, then numbers every other cached entry from k+1 in cached order. The
     * ItemMeta objects and the orderNum column are both updated in one transaction. An exception
     * is printed and the table rolled back, but orderNum values already set in memory stay
     * changed.
     */
    public void moveItemToFront(int itemId, int order) {
        // An itemId of 1 returns at once without moving anything.
        if (itemId == 1)
            return;

        Integer ordernum = -1;
        List<Map<Integer, ItemMeta>> selectedList = PlaylistManager.getSelected();
        int number = selectedList.size();

        if(database == null) {
            database = this.getWritableDatabase();
        }

        database.beginTransaction();
        try {
            Map<Integer, ItemMeta> itemMap;
            for (int i = 0; i < number; i ++) {
                itemMap = selectedList.get(i);
                ItemMeta itemMeta = itemMap.get(itemMap.keySet().iterator().next());
                // Example: with 5 entries and the entries at 4 and 2 selected in that order, the
                // entry at 4 becomes 1 and the entry at 2 becomes 2.
                itemMeta.setOrderNum(i + 1);
                database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta.getOrderNum(), itemMeta.getId()});
            }

            int i = 1;
            // Walks the whole cache, so it has to match the current table. Unselected entries keep
            // their relative order; continuing the example, the entries at 1, 3 and 5 become 3, 4
            // and 5.
            for (Map<Integer, ItemMeta> entry : playlistEntries) {
                if (selectedList.contains(entry))
                    continue;
                itemMap = entry;
                ItemMeta itemMeta = itemMap.get(itemMap.keySet().iterator().next());
                itemMeta.setOrderNum(number + i ++);
                database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta.getOrderNum(), itemMeta.getId()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Moves the selected entries to the last k positions and shifts the unselected entries after
     * position order down by k. With n cached entries, the selected entry at list index i (from 0)
     * gets position n - k + i + 1.
     */
    public void moveItemToBack(int itemId, int order) {
        // When order equals the cache size the item is already last, so nothing moves.
        if (order == playlistEntries.size())
            return;

        Integer ordernum = -1;
        List<Map<Integer, ItemMeta>> selectedList = PlaylistManager.getSelected();
        int number = selectedList.size();

        if(database == null) {
            database = this.getWritableDatabase();
        }

        database.beginTransaction();
        try {
            Map<Integer, ItemMeta> itemMap;
            for (int i = 0; i < number; i ++) {
                itemMap = selectedList.get(i);
                ItemMeta itemMeta = itemMap.get(itemMap.keySet().iterator().next());
                // Example: n = 5 and k = 2: the two selected entries get 4 and 5.
                itemMeta.setOrderNum(playlistEntries.size() - number + i + 1);
                database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta.getOrderNum(), itemMeta.getId()});
            }

            // Only entries from position order+1 to n shift. The cache index is the position minus
            // one, so the cache has to be in orderNum order with positions 1 to n. Example: n = 5,
            // order = 2, selected at 2 and 3: the entry at 4 becomes 2, the entry at 5 becomes 3,
            // and the entry at 1 stays.
            for (int i = order + 1; i <= playlistEntries.size(); i++) {
                itemMap = playlistEntries.get(i - 1);
                if (selectedList.contains(itemMap))
                    continue;
                ItemMeta itemMeta = itemMap.get(itemMap.keySet().iterator().next());
                itemMeta.setOrderNum(itemMeta.getOrderNum() - number);
                database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta.getOrderNum(), itemMeta.getId()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the entry with the highest orderNum below the given one, or null when no row lies
     * before it. The descending sort puts that row first.
     */
    public ItemMeta getPreviousPlaylistItem(Integer order) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Cursor cursor = database.query(playlistTable, null, "orderNum < ?", new String[] { order.toString() }, null, null, "ordernum desc");
        int id_col = cursor.getColumnIndexOrThrow("id");
        int orderNum_col = cursor.getColumnIndexOrThrow("orderNum");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");
        ItemMeta itemMeta = null;
        if (cursor.moveToFirst()) {
            itemMeta = new ItemMeta();
            FileInfoBase fileInfo = new FileInfoBase();
            itemMeta.setId(cursor.getInt(id_col));
            itemMeta.setOrderNum(cursor.getInt(orderNum_col));
            itemMeta.setChecked(0);
            itemMeta.setType(cursor.getInt(type_col));
            fileInfo.setAlbumId(cursor.getLong(album_id_col));
            fileInfo.setAlbumName(cursor.getString(album_col));
            fileInfo.setArtist(cursor.getString(artist_col));
            fileInfo.setTitle(cursor.getString(title_col));
            fileInfo.setDuration(cursor.getLong(duration_col));
            fileInfo.setDisplayName(cursor.getString(display_name_col));
            fileInfo.setSongId(cursor.getLong(song_id_col));
            fileInfo.setTrack(cursor.getInt(track_col));
            fileInfo.setData(cursor.getString(path_col));
            fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
            fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));
            itemMeta.setFileInfo(fileInfo);
        }
        cursor.close();
        return itemMeta;
    }

    /**
     * Returns the entry with the lowest orderNum above the given one, or null past the end. Gaps
     * are skipped: from 3 with rows at 1, 3 and 6 it returns the row at 6.
     */
    public ItemMeta getNextPlaylistItem(Integer order) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        // order is bound as text; the integer affinity of orderNum converts it before the
        // comparison, so 10 compares as a number and not as the string.
        Cursor cursor = database.query(playlistTable, null, "orderNum > ?", new String[] { order.toString() }, null, null, "ordernum");
        int id_col = cursor.getColumnIndexOrThrow("id");
        int orderNum_col = cursor.getColumnIndexOrThrow("orderNum");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");
        ItemMeta itemMeta = null;
        if (cursor.moveToFirst()) {
            itemMeta = new ItemMeta();
            FileInfoBase fileInfo = new FileInfoBase();
            itemMeta.setId(cursor.getInt(id_col));
            itemMeta.setOrderNum(cursor.getInt(orderNum_col));
            itemMeta.setChecked(0);
            itemMeta.setType(cursor.getInt(type_col));
            fileInfo.setAlbumId(cursor.getLong(album_id_col));
            fileInfo.setAlbumName(cursor.getString(album_col));
            fileInfo.setArtist(cursor.getString(artist_col));
            fileInfo.setTitle(cursor.getString(title_col));
            fileInfo.setDuration(cursor.getLong(duration_col));
            fileInfo.setDisplayName(cursor.getString(display_name_col));
            fileInfo.setSongId(cursor.getLong(song_id_col));
            fileInfo.setTrack(cursor.getInt(track_col));
            fileInfo.setData(cursor.getString(path_col));
            fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
            fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));
            itemMeta.setFileInfo(fileInfo);
        }
        cursor.close();
        return itemMeta;
    }

    /**
     * Returns the entry at an exact position, or null when none has it. If two rows share a
     * position, the row that comes first from the query is returned.
     */
    public ItemMeta getPlaylistItemByOrderNum(Integer order) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Cursor cursor = database.query(playlistTable, null, "orderNum = ?", new String[] { order.toString() }, null, null, "ordernum");
        int id_col = cursor.getColumnIndexOrThrow("id");
        int orderNum_col = cursor.getColumnIndexOrThrow("orderNum");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");
        ItemMeta itemMeta = null;
        if (cursor.moveToFirst()) {
            itemMeta = new ItemMeta();
            FileInfoBase fileInfo = new FileInfoBase();
            itemMeta.setId(cursor.getInt(id_col));
            itemMeta.setOrderNum(cursor.getInt(orderNum_col));
            itemMeta.setChecked(0);
            itemMeta.setType(cursor.getInt(type_col));
            fileInfo.setAlbumId(cursor.getLong(album_id_col));
            fileInfo.setAlbumName(cursor.getString(album_col));
            fileInfo.setArtist(cursor.getString(artist_col));
            fileInfo.setTitle(cursor.getString(title_col));
            fileInfo.setDuration(cursor.getLong(duration_col));
            fileInfo.setDisplayName(cursor.getString(display_name_col));
            fileInfo.setSongId(cursor.getLong(song_id_col));
            fileInfo.setTrack(cursor.getInt(track_col));
            fileInfo.setData(cursor.getString(path_col));
            fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
            fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));
            itemMeta.setFileInfo(fileInfo);
        }
        cursor.close();
        return itemMeta;
    }

    /**
     * Deletes all history rows. An error is printed and rolled back instead of thrown. The cached
     * historyList keeps its old contents until loadHistory runs again.
     */
    public void clearHistory() {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("delete from " + historyTable + " ", new String[0]);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Records a played file as the newest history entry in one transaction. Any row with the same
     * path is deleted first, so the file appears once; the new row gets the highest id; and the
     * table is then trimmed. Any error, including a failed insert, is printed and rolled back, so
     * the caller sees no exception.
     */
    public void addToHistory(FileInfoBase fileInfoBase) {
        if(database == null) {
            database = this.getWritableDatabase();
        }

        database.beginTransaction();
        try {
            Integer existingItemId = -1;
            // Looks up by path only; the first matching id is taken.
            Cursor cursor = database.rawQuery("select id from " + historyTable + " where data=?", new String[] {fileInfoBase.getData()});
            if (cursor.moveToFirst()) {
                existingItemId = cursor.getInt(0);
            }
            cursor.close();

            // Autoincrement ids start at 1, so the -1 default means no earlier row for this path.
            if (existingItemId > 0) {
                database.execSQL("delete from " + historyTable + " where id=?", new String[] {existingItemId.toString()});
            }
            ContentValues values = new ContentValues();
            values.put("type", 1);
            values.put("album_id", fileInfoBase.getAlbumId());
            values.put("albumName", fileInfoBase.getAlbumName());
            values.put("artist", fileInfoBase.getArtist());
            values.put("song_id", fileInfoBase.getSongId());
            values.put("title", fileInfoBase.getTitle());
            values.put("duration", fileInfoBase.getDuration());
            values.put("displayName", fileInfoBase.getDisplayName());
            values.put("track", fileInfoBase.getTrack());
            values.put("data", fileInfoBase.getData());
            values.put("originalAlbumId", fileInfoBase.getOriginalAlbumId());
            values.put("originalSongId", fileInfoBase.getOriginalSongId());

            long id = database.insert(historyTable, null, values);
            // The failure toast is shown before the throw. The catch below prints the exception,
            // and the rollback also undoes the delete of the older row.
            if (id < 0) {
                Toast.makeText(ThisApplication.getAppContext(), AppUtils.getResources().getString(R.string.toast_addto_history_failure), Toast.LENGTH_LONG).show();
                throw new RuntimeException("occured error while inserting record into history table.");
            }

            // keep only the 50 most recent history rows
            database.execSQL("delete from " + historyTable + " where id not in (select id from " + historyTable + " order by id desc limit ?)", new String[] { "50" });

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns strvalue of the first row with that name, or null when no row has that name.
     */
    public String getStringParam(String name) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Cursor cursor = database.rawQuery("select strvalue from " + paramTable + " where paramname=?", new String[] { name });
        if (cursor.moveToFirst()) {
            String value = cursor.getString(0);
            cursor.close();
            return value;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns intvalue of the first row with that name, or null rather than 0 when the name has no
     * row, so callers have to check before unboxing.
     */
    public Integer getIntParam(String name) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Cursor cursor = database.rawQuery("select intvalue from " + paramTable + " where paramname=?", new String[] { name });
        if (cursor.moveToFirst()) {
            Integer value = cursor.getInt(0);
            cursor.close();
            return value;
        }
        cursor.close();
        return null;
    }

    /**
     * Sets strvalue on every row with the record's name. When no row has that name the update
     * changes nothing and creates no row, so new names need insertStringParam. Errors are printed,
     * not thrown.
     */
    public void updateStringParam(FileRecord fileRecord) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("update " + paramTable + " set strvalue=? where paramname=?", new Object[] { fileRecord.getStrValue(), fileRecord.getName() });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same as updateStringParam but writes intvalue; a missing name is not created.
     */
    public void updateIntParam(FileRecord fileRecord) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("update " + paramTable + " set intvalue=? where paramname=?", new Object[] { fileRecord.getIntValue(), fileRecord.getName() });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds a row without checking for an existing name. Inserting one name twice leaves two rows,
     * and getStringParam then reads whichever the query returns first.
     */
    public void insertStringParam(FileRecord fileRecord) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("insert into " + paramTable + "(paramname, strvalue) values(?,?)", new Object[] { fileRecord.getName(), fileRecord.getStrValue() });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Same as insertStringParam but fills intvalue; the same risk of a second row for one name
     * applies.
     */
    public void insertIntParam(FileRecord fileRecord) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("insert into " + paramTable + "(paramname, intvalue) values(?,?)", new Object[] { fileRecord.getName(), fileRecord.getIntValue() });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes ischecked on one sentence row by id and returns the number of rows changed: 1 when
     * the id exists, 0 otherwise. Unlike the parameter writers there is no catch, so an SQL error
     * propagates after endTransaction rolls back.
     */
    public int updateChecked(SentenceItem sentenceItem, int isChecked) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        int ret = 0;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("ischecked", isChecked);
            ret = database.update(collectedTable, values, "id = ?", new String[] { sentenceItem.getId().toString() });

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Sets ischecked on all given sentences with a single update. It returns -1 for a null or
     * empty list, otherwise the number of rows changed. Example: three items give id in (?,?,?)
     * bound to their three ids.
     */
    public int updateCheckedForList(List<SentenceItem> fileItems, int isChecked) {
        if (fileItems == null || fileItems.size() == 0)
            return -1;

        if(database == null) {
            database = this.getWritableDatabase();
        }
        int ret = 0;
        StringBuilder inStr = new StringBuilder("");
        String[] ids = new String[fileItems.size()];
        for (int i = 0; i < fileItems.size(); i++) {
            inStr.append(i == 0 ? "?" : ",?");
            ids[i] = fileItems.get(i).getId().toString();
        }

        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("ischecked", isChecked);
            ret = database.update(collectedTable, values, "id in (" + inStr.toString() + ")", ids);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Writes the passed flag on one sentence by id and returns the number of rows changed; errors
     * propagate after the rollback.
     */
    public int setPassed(SentenceItem sentenceItem, int passed) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        int ret = 0;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("passed", passed);
            ret = database.update(collectedTable, values, "id=?",
                    new String[] { sentenceItem.getId().toString() });

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * Renames a sentence when the new name is not blank and not used by another sentence of the
     * same song. It returns 0 for a blank name, -1 when the song already has a sentence with that
     * name (this sentence's own current name included), otherwise the update count.
     */
    public int renameSentence(SentenceItem sentenceItem, String newSentenceName) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        // The blank test trims, but the name is stored as given, untrimmed.
        if (newSentenceName == null || newSentenceName.trim().length() == 0) {
            return 0;
        }

        // Uniqueness is checked per song id with an exact, case-sensitive = match, so two songs
        // may hold sentences with the same name.
        if (findSentenceId(sentenceItem.getSong().getSongId(), newSentenceName) != -1) {
            return -1;
        }

        int ret = 0;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("sentenceName", newSentenceName);
            ret = database.update(collectedTable, values, "id = ?", new String[] { sentenceItem.getId().toString() });

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    // Positions are given in milliseconds and stored in seconds; returns 0 if the same sentence exists
    public long addSentence(FileInfoBase fileInfoBase, long loopStartMs, long loopEndMs) {
        // Returns -1 for null file info, 0 for a duplicate, otherwise the new row id, or -1 when
        // the insert fails.
        if (fileInfoBase == null)
            return -1;
        if(database == null) {
            database = this.getWritableDatabase();
        }
        // Integer division truncates, so 12345 ms and 12999 ms both become 12 s; two loops that
        // differ by less than a second can map to the same stored range and then count as
        // duplicates.
        long loopStart = loopStartMs / 1000L;
        long loopEnd = loopEndMs / 1000L;
        // Duplicates are found by file path and the two second values, not by song id.
        if (findSentenceIdByData(fileInfoBase.getData(), loopStart, loopEnd) != -1) {
            return 0;
        }
        long id;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("type", 1);
            // The default name is the title, a dash, and one more than the number of sentences
            // already stored for that song id: with 2 existing sentences it becomes Title-3.
            values.put("sentenceName", fileInfoBase.getTitle() + "-" + (countSentencesOfSong(fileInfoBase.getSongId()) + 1));
            values.put("loopStart", loopStart);
            values.put("loopEnd", loopEnd);
            values.put("album_id", fileInfoBase.getAlbumId());
            values.put("albumName", fileInfoBase.getAlbumName());
            values.put("artist", fileInfoBase.getArtist());
            values.put("song_id", fileInfoBase.getSongId());
            values.put("title", fileInfoBase.getTitle());
            values.put("duration", fileInfoBase.getDuration());
            values.put("displayName", fileInfoBase.getDisplayName());
            values.put("track", fileInfoBase.getTrack());
            values.put("data", fileInfoBase.getData());
            values.put("originalAlbumId", fileInfoBase.getOriginalAlbumId());
            values.put("originalSongId", fileInfoBase.getOriginalSongId());
            id = database.insert(collectedTable, null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return id;
    }

    /**
     * Counts playlist rows; the add methods use count plus one as the next orderNum.
     */
    public int getPlaylistCount() {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        int rowCount = 0;
        Cursor cursor = database.rawQuery("select count(id) from playlist", null);
        if (cursor.moveToFirst()) {
            rowCount = cursor.getInt(0);
        }
        cursor.close();
        return rowCount;
    }

    /**
     * Counts the sentences stored under a song id; addSentence uses the count to number default
     * sentence names.
     */
    public int countSentencesOfSong(long song_id) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        int rowCount = 0;
        Cursor cursor = database.rawQuery("select count(id) from collectedsentence where song_id=? ", new String[] { (new Long(song_id)).toString() });
        if (cursor.moveToFirst()) {
            rowCount = cursor.getInt(0);
        }
        cursor.close();
        return rowCount;
    }

    /**
     * Returns the playlist entry with that path and the lowest orderNum, or null.
     */
    public ItemMeta getPlaylistItemByPath(String path) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        // The path is bound as a string; a null path makes the query throw
        // IllegalArgumentException, because bound string arguments may not be null.
        Cursor cursor = database.query(playlistTable, null, "data = ?", new String[]{path}, null, null, "ordernum");
        int id_col = cursor.getColumnIndexOrThrow("id");
        int orderNum_col = cursor.getColumnIndexOrThrow("orderNum");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");
        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");
        ItemMeta itemMeta = null;
        if (cursor.moveToFirst()) {
            itemMeta = new ItemMeta();
            FileInfoBase fileInfo = new FileInfoBase();
            itemMeta.setId(cursor.getInt(id_col));
            itemMeta.setOrderNum(cursor.getInt(orderNum_col));
            itemMeta.setChecked(0);
            itemMeta.setType(cursor.getInt(type_col));
            fileInfo.setAlbumId(cursor.getLong(album_id_col));
            fileInfo.setAlbumName(cursor.getString(album_col));
            fileInfo.setArtist(cursor.getString(artist_col));
            fileInfo.setTitle(cursor.getString(title_col));
            fileInfo.setDuration(cursor.getLong(duration_col));
            fileInfo.setDisplayName(cursor.getString(display_name_col));
            fileInfo.setSongId(cursor.getLong(song_id_col));
            fileInfo.setTrack(cursor.getInt(track_col));
            fileInfo.setData(cursor.getString(path_col));
            fileInfo.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
            fileInfo.setOriginalSongId(cursor.getLong(origin_song_id_col));
            itemMeta.setFileInfo(fileInfo);
        }
        cursor.close();
        return itemMeta;
    }

    /**
     * Returns the id of a sentence with that song id and name, or -1. renameSentence treats any
     * result other than -1 as a name clash.
     */
    public Integer findSentenceId(long songId, String sentenceName) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Integer id = -1;
        Cursor cursor = database.query(collectedTable, null,
                "song_id = ? and sentenceName = ?",
                new String[]{new Long(songId).toString(), sentenceName},
                null, null, null);

        int id_col = cursor.getColumnIndexOrThrow("id");
        if (cursor.moveToFirst()) {
            id = cursor.getInt(id_col);
        }
        cursor.close();
        return id;
    }

    /**
     * Returns the id of the first playlist row with that path, or -1. The insert methods read -1
     * as not yet listed.
     */
    public Integer findPlaylistIdByPath(String path) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Integer id = -1;
        // As in getPlaylistItemByPath, a null path makes this query throw instead of returning -1.
        Cursor cursor = database.query(playlistTable, null,
                "data = ?",
                new String[]{path},
                null, null, "ordernum");
        int id_col = cursor.getColumnIndexOrThrow("id");
        if (cursor.moveToFirst()) {
            id = cursor.getInt(id_col);
        }
        cursor.close();
        return id;
    }

    /**
     * Matches by path and exact start and end values. Callers have to pass seconds, as addSentence
     * does after its division, or stored rows will not match.
     */
    public Integer findSentenceIdByData(String path, long startPos, long endPos) {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        Integer id = -1;
        Cursor cursor = database.query(collectedTable, null,
                "data = ? and loopStart = ? and loopEnd = ?",
                new String[]{path, new Long(startPos).toString(), new Long(endPos).toString()},
                null, null, null);
        int id_col = cursor.getColumnIndexOrThrow("id");
        if (cursor.moveToFirst()) {
            id = cursor.getInt(id_col);
        }
        cursor.close();
        return id;
    }

    /**
     * Returns one sentence or null. Null and 0 are rejected before any query, since autoincrement
     * ids start at 1.
     */
    public SentenceItem getSentenceById(Integer id) {
        if (id == null || id == 0)
            return null;
        if(database == null) {
            database = this.getWritableDatabase();
        }
        SentenceItem sentenceItem = null;
        // Reuses the comma-list lookup with a single id and takes the first result.
        List<SentenceItem> filteredFileItems = getSentencesByIds(id.toString());
        if (filteredFileItems != null && filteredFileItems.size() > 0) {
            sentenceItem = filteredFileItems.get(0);
        }
        return sentenceItem;
    }

    /**
     * Takes ids as one comma-separated string such as 4,9,12, builds one placeholder per part and
     * binds the parts as text. Unknown ids are dropped without error, and rows come back in
     * whatever order the query returns them. Each sentence gets its own new FileGroup built from
     * its row; nothing is shared through songList.
     */
    public List<SentenceItem> getSentencesByIds(String ids) {
        if (ids == null || ids.trim().length() == 0) {
            return new ArrayList<SentenceItem>();
        }

        if(database == null) {
            database = this.getWritableDatabase();
        }
        List<SentenceItem> sentencesList = new ArrayList<SentenceItem>();
        StringBuilder inStr = new StringBuilder("");
        String[] idsArray = ids.split(",");
        for (int i = 0; i < idsArray.length; i++) {
            inStr.append(i == 0 ? "?" : ",?");
        }

        // split runs again to build the bind array; it yields the same parts as idsArray, so the
        // placeholders and arguments line up.
        Cursor cursor = database.rawQuery("select * from " + collectedTable + " where id in (" + inStr + ")", ids.split(","));
        int id_col = cursor.getColumnIndexOrThrow("id");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int sentenceName_col = cursor.getColumnIndexOrThrow("sentenceName");
        int startPos_col = cursor.getColumnIndexOrThrow("loopStart");
        int endPos_col = cursor.getColumnIndexOrThrow("loopEnd");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");

        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");
        int passed_col = cursor.getColumnIndexOrThrow("passed");
        int checked_col = cursor.getColumnIndexOrThrow("ischecked");
        int submited_col = cursor.getColumnIndexOrThrow("submited");
        if (cursor.moveToFirst()) {
            do {
                SentenceItem sentenceItem = new SentenceItem();
                sentenceItem.setId(cursor.getInt(id_col));
                sentenceItem.setType(cursor.getInt(type_col));
                sentenceItem.setSentenceName(cursor.getString(sentenceName_col));
                // loopStart and loopEnd come back in seconds, as stored.
                sentenceItem.setLoopStart(cursor.getInt(startPos_col));
                sentenceItem.setLoopEnd(cursor.getInt(endPos_col));
                sentenceItem.setPassed(cursor.getInt(passed_col));
                sentenceItem.setChecked(cursor.getInt(checked_col));
                sentenceItem.setSubmited(cursor.getInt(submited_col));

                FileGroup fileGroup = new FileGroup(null);
                fileGroup.setAlbumId(cursor.getLong(album_id_col));
                fileGroup.setAlbumName(cursor.getString(album_col));
                fileGroup.setArtist(cursor.getString(artist_col));
                fileGroup.setTitle(cursor.getString(title_col));
                fileGroup.setDuration(cursor.getLong(duration_col));
                fileGroup.setDisplayName(cursor.getString(display_name_col));
                fileGroup.setSongId(cursor.getLong(song_id_col));
                fileGroup.setTrack(cursor.getInt(track_col));
                fileGroup.setData(cursor.getString(path_col));
                fileGroup.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
                fileGroup.setOriginalSongId(cursor.getLong(origin_song_id_col));
                sentenceItem.setSong(fileGroup);
                sentencesList.add(sentenceItem);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return sentencesList;
    }

    /**
     * Brings older files forward step by step. From versions 1 to 3 each case runs every later
     * step down to the break in case 3; version 4 runs none of them; all four then convert stored
     * positions to seconds. Any other old version returns with no change. Example: from version 2,
     * the four parameter rows are inserted, then reset, then positions are divided by 1000.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // each case falls through to apply all later upgrade steps
        switch (oldVersion) {
            case 1:
                // Version 1 files lack the extra columns and their parameter rows, so these are
                // added first.
                addNewColumns(db);
            case 2:
                // Inserts four parameter rows without checking for existing names.
                insertDefaultParams(db);
            case 3:
                // Resets those four rows to their start values. For a file coming from version 3
                // this is the only parameter change, so the rows must already exist for it to take
                // effect.
                setDefaultParams(db);
                break;
            case 4:
                break;
            // Any old version outside 1 to 4 returns here, before convertTimeUnits, so its stored
            // positions are left as they are.
            default:
                return;
        }
        convertTimeUnits(db);
    }

    /**
     * The same four rows and values that onCreate seeds first.
     */
    private void insertDefaultParams(SQLiteDatabase db) {
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"followReadTimes", 0});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"loopEndAdjustTimes", 0});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"limitFollowReadTimes", 70});
        db.execSQL("insert into parammap(paramname, intvalue) values(?,?)", new Object[]{"limitLoopEndAdjustTimes", 90});
    }

    /**
     * Updates rather than inserts, so names that have no row are not created.
     */
    private void setDefaultParams(SQLiteDatabase db) {
        db.execSQL("update parammap set intvalue=? where  paramname=?", new Object[]{70, "limitFollowReadTimes"});
        db.execSQL("update parammap set intvalue=? where  paramname=?", new Object[]{90, "limitLoopEndAdjustTimes"});
        db.execSQL("update parammap set intvalue=? where  paramname=?", new Object[]{0, "followReadTimes"});
        db.execSQL("update parammap set intvalue=? where  paramname=?", new Object[]{0, "loopEndAdjustTimes"});
    }

    // stored positions change from milliseconds to seconds
    private void convertTimeUnits(SQLiteDatabase db) {
        db.execSQL("update collectedsentence set loopStart=loopStart/1000");
        db.execSQL("update collectedsentence set loopEnd=loopEnd/1000");
        // Only the thelastplayposition parameter is converted; every other parameter row keeps its
        // value.
        db.execSQL("update parammap set intvalue=(intvalue/1000) where paramname='thelastplayposition'");
    }

    /**
     * Changes positions through the cache: the cached entry whose orderNum equals itemId - 1 takes
     * the value order, and each selected entry goes down by one, in one transaction. An itemId of
     * 1, or no cached entry at itemId - 1, returns without changes. Example: itemId 3, order 4,
     * selected entries at 3 and 4: the entry at 2 becomes 4 and the selected ones become 2 and 3.
     */
    public void moveItemUp(int itemId, int order) {
        if (itemId == 1)
            return;

        Integer ordernum = -1;
        ItemMeta itemMeta = null;
        for (Map<Integer, ItemMeta> entry : playlistEntries) {
            ordernum = entry.keySet().iterator().next();
            // Matches on the ItemMeta's orderNum, not on the map key; the variable named ordernum
            // holds that key, which is the row id.
            if (entry.get(ordernum).getOrderNum() == (itemId - 1)) {
                itemMeta = entry.get(ordernum);
                break;
            }
        }
        if (itemMeta == null)
            return;

        itemMeta.setOrderNum(order);

        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta.getOrderNum(), itemMeta.getId()});
            List<Map<Integer, ItemMeta>> selectedList = PlaylistManager.getSelected();
            Map<Integer, ItemMeta> selectedItem;
            for (int i = 0; i < selectedList.size(); i ++) {
                selectedItem = selectedList.get(i);
                ordernum = selectedItem.keySet().iterator().next();
                ItemMeta itemMeta1 = selectedItem.get(ordernum);
                itemMeta1.setOrderNum(itemMeta1.getOrderNum() - 1);
                database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta1.getOrderNum(), itemMeta1.getId()});
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Mirror of moveItemUp: the cached entry at order + 1 takes the value itemId, and each
     * selected entry goes up by one. Nothing happens when order equals the cache size or no entry
     * sits at order + 1. Example: selected entries at 2 and 3, itemId 2, order 3: the entry at 4
     * becomes 2 and the selected ones become 3 and 4.
     */
    public void moveItemDown(int itemId, int order) {
        if (order == playlistEntries.size())
            return;

        Integer ordernum = -1;
        ItemMeta itemMeta = null;
        for (Map<Integer, ItemMeta> entry : playlistEntries) {
            ordernum = entry.keySet().iterator().next();
            if (entry.get(ordernum).getOrderNum() == (order + 1)) {
                itemMeta = entry.get(ordernum);
                break;
            }
        }
        if (itemMeta == null)
            return;

        itemMeta.setOrderNum(itemId);

        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta.getOrderNum(), itemMeta.getId()});
            List<Map<Integer, ItemMeta>> selectedList = PlaylistManager.getSelected();
            Map<Integer, ItemMeta> selectedItem;
            for (int i = 0; i < selectedList.size(); i ++) {
                selectedItem = selectedList.get(i);
                ordernum = selectedItem.keySet().iterator().next();
                ItemMeta itemMeta1 = selectedItem.get(ordernum);
                itemMeta1.setOrderNum(itemMeta1.getOrderNum() + 1);
                database.execSQL("update playlist set orderNum=? where id=?", new Integer[]{itemMeta1.getOrderNum(), itemMeta1.getId()});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes every sentence whose ischecked is 1; rows with 0 or null stay. songList and any
     * sentence lists already handed out are not updated.
     */
    public void deleteCheckedSentences() {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        database.beginTransaction();
        try {
            database.execSQL("delete from " + collectedTable + " where ischecked=1");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets passed to 0 on every checked sentence and returns the number of rows changed.
     */
    public int markCheckedAsNotPassed() {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        int result = 0;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("passed", 0);
            result = database.update(collectedTable, values, "ischecked=1", null);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Sets passed to 1 on every checked sentence and returns the number of rows changed.
     */
    public int markCheckedAsPassed() {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        int result = 0;
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("passed", 1);
            result = database.update(collectedTable, values, "ischecked=1", null);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Like loadAllSongs, but only sentences whose displayName, artist or title contains the
     * keyword are read, so songList holds the songs with at least one such sentence. SQLite like
     * ignores case for ASCII letters, and % or _ in the keyword act as wildcards.
     */
    public List<FileGroup> searchSongs(String keyword) {
        songList.clear();
        queryCollectedSentences(keyword, null, null, null, null, null, null, true);
        return songList;
    }

    /**
     * Sentences with ischecked=1, in id order. generateSongList is false, so new songs are not
     * added to songList, but songs already there from an earlier load are reused and receive these
     * sentences.
     */
    public List<SentenceItem> getCheckedSentences() {
        return queryCollectedSentences(null, null, 1, null, null, null, null, false);
    }

    /**
     * Sentences with submited=1. The joiner flag is null because this is the first and only
     * condition.
     */
    public List<SentenceItem> getSubmittedSentences() {
        return queryCollectedSentences(null, null, null, null, 1, null, null, false);
    }

    /**
     * Passing true for the submitted joiner links the two conditions: the clause becomes
     * (ischecked=?) and (submited=?), both bound to 1.
     */
    public List<SentenceItem> getCheckedAndSubmittedSentences() {
        return queryCollectedSentences(null, null, 1, true, 1, null, null, false);
    }

    /**
     * Builds a where clause from an optional keyword and up to three flag conditions, reads the
     * matching sentences in id order, and attaches each to a FileGroup found in songList or newly
     * made. New songs join songList only when generateSongList is true, and songList is then
     * sorted by title. Each Boolean picks the joiner before its condition: true gives and, false
     * gives or, null gives none.
     */
    private List<SentenceItem> queryCollectedSentences(String where, Boolean checkedOrRequestedAnd, Integer checkedValue,
                                                    Boolean submittedOrRequestedAnd, Integer submittedValue,
                                                    Boolean passedOrRequestedAnd, Integer passedValue, Boolean generateSongList) {
        // 初始化数据库实例
        if(database == null) {
            database = this.getWritableDatabase();
        }

        List<SentenceItem> filteredFileItems = new ArrayList<SentenceItem>();
        StringBuilder append = new StringBuilder();
        List<String> conditions = new ArrayList<>();

        // With a keyword the three like clauses come first, so each flag condition passed with it
        // needs a true or false joiner to be linked to them.
        if (where != null && where.trim().length() > 0) {
            append.append("(displayName like ? or artist like ? or  title like ?) ");
            conditions.add("%" + where + "%");
            conditions.add("%" + where + "%");
            conditions.add("%" + where + "%");
            appendSqlState(append, conditions, checkedOrRequestedAnd, checkedValue, submittedOrRequestedAnd, submittedValue, passedOrRequestedAnd, passedValue);
        }

        // Without a keyword the first flag condition starts the clause, so it has to be passed
        // with a null joiner and any later ones with true or false.
        if (where == null || where.trim().length() == 0) {
            appendSqlState(append, conditions, checkedOrRequestedAnd, checkedValue, submittedOrRequestedAnd, submittedValue, passedOrRequestedAnd, passedValue);
        }

        String selection = append.toString();
        String[] selectionArgs;
        // With no conditions, selection and arguments are both passed as null, which returns every
        // row.
        if (selection != null && selection.trim().length() != 0 && conditions.size() != 0) {
            selectionArgs = new String[conditions.size()];
            conditions.toArray(selectionArgs);
        } else {
            selection = null;
            selectionArgs = null;
        }
        // Sorted by id, so each song receives its sentences in insertion order.
        Cursor cursor = database.query(collectedTable, null, selection, selectionArgs, null, null, "id");
        int id_col = cursor.getColumnIndexOrThrow("id");
        int type_col = cursor.getColumnIndexOrThrow("type");
        int sentenceName_col = cursor.getColumnIndexOrThrow("sentenceName");
        int startPos_col = cursor.getColumnIndexOrThrow("loopStart");
        int endPos_col = cursor.getColumnIndexOrThrow("loopEnd");
        int album_id_col = cursor.getColumnIndexOrThrow("album_id");
        int album_col = cursor.getColumnIndexOrThrow("albumName");
        int artist_col = cursor.getColumnIndexOrThrow("artist");
        int song_id_col = cursor.getColumnIndexOrThrow("song_id");
        int title_col = cursor.getColumnIndexOrThrow("title");
        int duration_col = cursor.getColumnIndexOrThrow("duration");
        int display_name_col = cursor.getColumnIndexOrThrow("displayName");
        int track_col = cursor.getColumnIndexOrThrow("track");
        int path_col = cursor.getColumnIndexOrThrow("data");

        int origin_album_id_col = cursor.getColumnIndexOrThrow("originalAlbumId");
        int origin_song_id_col = cursor.getColumnIndexOrThrow("originalSongId");
        int passed_col = cursor.getColumnIndexOrThrow("passed");
        int checked_col = cursor.getColumnIndexOrThrow("ischecked");
        int submited_col = cursor.getColumnIndexOrThrow("submited");

        // 遍历cusor对象，并将数据输出
        if (cursor.moveToFirst()) {
            do {
                SentenceItem sentenceItem = new SentenceItem();
                FileGroup fileGroup = null;

                sentenceItem.setId(cursor.getInt(id_col));
                sentenceItem.setType(cursor.getInt(type_col));
                sentenceItem.setSentenceName(cursor.getString(sentenceName_col));
                sentenceItem.setLoopStart(cursor.getInt(startPos_col));
                sentenceItem.setLoopEnd(cursor.getInt(endPos_col));
                sentenceItem.setPassed(cursor.getInt(passed_col));
                sentenceItem.setChecked(cursor.getInt(checked_col));
                sentenceItem.setSubmited(cursor.getInt(submited_col));

                long song_id = cursor.getLong(song_id_col);
                // On reuse, the first row seen for a song id supplies that song's metadata; later
                // rows with the same id only add their sentence.
                fileGroup = findSongById(song_id);
                if (fileGroup == null) {
                    ArrayList<SentenceItem> sentenceItems = new ArrayList<>();
                    fileGroup = new FileGroup(sentenceItems);
                    fileGroup.setAlbumId(cursor.getLong(album_id_col));
                    fileGroup.setAlbumName(cursor.getString(album_col));
                    fileGroup.setArtist(cursor.getString(artist_col));
                    fileGroup.setTitle(cursor.getString(title_col));
                    fileGroup.setDuration(cursor.getLong(duration_col));
                    fileGroup.setDisplayName(cursor.getString(display_name_col));
                    fileGroup.setSongId(cursor.getLong(song_id_col));
                    fileGroup.setTrack(cursor.getInt(track_col));
                    fileGroup.setData(cursor.getString(path_col));

                    fileGroup.setOriginalAlbumId(cursor.getLong(origin_album_id_col));
                    fileGroup.setOriginalSongId(cursor.getLong(origin_song_id_col));
                    addSentenceToSong(fileGroup, sentenceItem);
                    if (generateSongList) {
                        // Only songs created in this call are added; a song found by findSongById
                        // is already in the list.
                        PlayerDbHelper.songList.add(fileGroup);
                    }
                } else {
                    addSentenceToSong(fileGroup, sentenceItem);
                }
                sentenceItem.setSong(fileGroup);
                filteredFileItems.add(sentenceItem);
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (generateSongList && PlayerDbHelper.songList.size() > 0) {
            // Raw Comparator: a null song sorts before any other, then songs with a null title,
            // then titles by String.compareTo, which is case-sensitive and puts uppercase before
            // lowercase.
            Comparator comparator = new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareSongTitles((FileGroup) object1, (FileGroup) object2);
                }

                public int compareSongTitles(FileGroup object1, FileGroup object2) {
                    if (object1 == null && object2 == null) {
                        return 0;
                    } else if (object1 != null && object2 == null) {
                        return 1;
                    } else if (object1 == null && object2 != null) {
                        return -1;
                    }

                    if (object1.getTitle() == null && object2.getTitle() == null) {
                        return 0;
                    } else if (object1.getTitle() != null && object2.getTitle() == null) {
                        return 1;
                    } else if (object1.getTitle() == null && object2.getTitle() != null) {
                        return -1;
                    }

                    return object1.getTitle().compareTo(object2.getTitle());
                }
            };
            // Collections.sort is stable, so songs with equal titles keep the order of their first
            // sentence id.
            Collections.sort(PlayerDbHelper.songList, comparator);
        }
        return filteredFileItems;
    }

    /**
     * Appends a sentence to the song's list unless one with the same id is already there, so a
     * song reused from songList across several queries does not collect the same sentence twice.
     */
    private void addSentenceToSong(FileGroup fileGroup, SentenceItem sentenceItem) {
        List<SentenceItem> existList = fileGroup.getSentences();

        if (existList == null) {
            existList = new ArrayList<>();
        } else {
            if (existList.size() == 0) {
                existList.add(sentenceItem);
                return;
            } else {
                for (int i = 0; i < existList.size(); i++) {
                    SentenceItem item = existList.get(i);
                    // Ids are compared with intValue, because == on Integer objects compares
                    // references.
                    if (item.getId().intValue() == sentenceItem.getId().intValue())
                        return;
                }
                existList = fileGroup.getSentences();
            }
        }
        existList.add(sentenceItem);
    }

    /**
     * Appends up to three conditions in fixed order (checked, submitted, passed), one bind value
     * each. A null value skips its condition; otherwise the joiner flag adds and, or, or nothing
     * before it. Example: checkedValue 1 with a null flag and submittedValue 1 with true gives
     * (ischecked=?) and (submited=?) with arguments 1 and 1.
     */
    private void appendSqlState(StringBuilder append, List<String> conditions, Boolean checkedOrRequestedAnd, Integer checkedValue,
                                Boolean submittedOrRequestedAnd, Integer submittedValue,
                                Boolean passedOrRequestedAnd, Integer passedValue) {
        if (checkedValue != null) {
            if (checkedOrRequestedAnd != null) {
                if (checkedOrRequestedAnd == true) {
                    append.append(" and ").append("(ischecked=?)");
                    conditions.add(checkedValue.toString());
                } else if (checkedOrRequestedAnd == false) {
                    append.append(" or ").append("(ischecked=?)");
                    conditions.add(checkedValue.toString());
                }
            } else {
                append.append("(ischecked=?)");
                conditions.add(checkedValue.toString());
            }
        }

        if (submittedValue != null) {
            if (submittedOrRequestedAnd != null) {
                if (submittedOrRequestedAnd == true) {
                    append.append(" and ").append("(submited=?)");
                    conditions.add(submittedValue.toString());
                } else if (submittedOrRequestedAnd == false) {
                    append.append(" or ").append("(submited=?)");
                    conditions.add(submittedValue.toString());
                }
            } else {
                append.append("(submited=?)");
                conditions.add(submittedValue.toString());
            }
        }

        // The passed branch builds the same text as the other two branches; only the joiner choice
        // is written before the common condition.
        if (passedValue != null) {
            if (passedOrRequestedAnd != null) {
                if (passedOrRequestedAnd == true) {
                    append.append(" and ");
                } else if (passedOrRequestedAnd == false) {
                    append.append(" or ");
                }
            }
            append.append("(passed=?)");
            conditions.add(passedValue.toString());
        }
    }

    /**
     * Returns true when any sentence has checked and submitted flags that disagree: checked but
     * not submitted (submited null or 0), or submitted but not checked (ischecked null or 0). Each
     * cursor is closed before returning.
     */
    public boolean hasPendingSubmission() {
        if(database == null) {
            database = this.getWritableDatabase();
        }
        // select * is run only to test for a first row; moveToFirst is false on an empty result.
        Cursor cursor = database.rawQuery("select * from " + collectedTable
                + " where ischecked=1 and (submited is null or submited=0)", null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();

        cursor = database.rawQuery("select * from " + collectedTable
                + " where submited=1 and (ischecked is null or ischecked=0)", null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Makes the submitted flag follow the checked flag: checked rows also become submitted, and
     * rows that are unchecked but submitted are cleared. Rows with ischecked null match neither
     * statement and keep their flags.
     */
    public void flipCheckedFlags() {
        if(database == null) {
            database = this.getWritableDatabase();
        }

        database.beginTransaction();
        try {
            database.execSQL("update " + collectedTable + " set ischecked=1, submited=1 where ischecked=1");
            // The order of the two statements does not matter, because ischecked=1 and ischecked=0
            // select disjoint rows.
            database.execSQL("update " + collectedTable + " set ischecked=0, submited=0 where ischecked=0 and submited=1");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Makes the checked flag follow the submitted flag, the reverse of flipCheckedFlags: submitted
     * but unchecked rows become checked, and checked but unsubmitted rows (submited 0 or null) are
     * cleared.
     */
    public void syncCheckedFlags() {
        if(database == null) {
            database = this.getWritableDatabase();
        }

        database.beginTransaction();
        try {
            database.execSQL("update " + collectedTable + " set ischecked=1, submited=1 where ischecked=0 and submited=1");
            // Rows set by the first statement now have submited=1, so this second statement cannot
            // clear them again.
            database.execSQL("update " + collectedTable + " set ischecked=0, submited=0 where ischecked=1 and (submited=0 or submited is null)");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Resets ischecked and submited to 0 on every sentence row; there is no where clause.
     */
    public void clearCheckedFlags() {
        if(database == null) {
            database = this.getWritableDatabase();
        }

        database.beginTransaction();
        try {
            database.execSQL("update " + collectedTable + " set ischecked=0, submited=0");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

}
