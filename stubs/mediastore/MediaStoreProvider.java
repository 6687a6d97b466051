/*
 * Stand-in for Android's media store (the host's MediaProvider, which Robolectric lacks). It answers
 * the audio and file queries the app makes from the audio files on external storage: each query
 * scans the storage, puts one row per audio file into an in-memory table and runs the query's own
 * selection and order on it. The title is the file name, the album its folder, the duration comes
 * from the WAV header (0 for other formats). There is no album art. The start launcher and the
 * tests register it under the authority "media", as the host would.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> AUDIO = Arrays.asList(".mp3", ".wav", ".flac", ".aac", ".3gp", ".mp4",
            ".m4a", ".mid", ".xmf", ".mxmf", ".ogg", ".mkv");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any volume other than external gets an empty cursor here, whereas the platform's
        // provider also serves the internal volume. Every external URI, whatever table it names,
        // is answered from the same audio table.
        if (!"external".equals(uri.getPathSegments().get(0))) {
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table audio (_id integer primary key, _data text, _display_name text, title text,"
                + " album text, album_id integer, artist text, duration integer, track integer)");
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        for (File file : files) {
            String name = file.getName();
            File folder = file.getParentFile();
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", name);
            row.put("title", name.substring(0, name.lastIndexOf('.')));
            row.put("album", folder.getName());
            row.put("album_id", Math.abs(folder.getAbsolutePath().hashCode()));
            row.put("artist", "<unknown>");
            row.put("duration", wavDurationMs(file));
            row.put("track", 0);
            db.insert("audio", null, row);
        }
        Cursor rows = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        MatrixCursor result = new MatrixCursor(rows.getColumnNames());
        while (rows.moveToNext()) {
            Object[] values = new Object[rows.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
            }
            result.addRow(values);
        }
        rows.close();
        db.close();
        return result;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory()) {
                collect(child, files);
            } else if (!name.startsWith(".") && name.contains(".") && AUDIO.contains(name.substring(name.lastIndexOf('.')))) {
                files.add(child);
            }
        }
    }

    /** The length of a PCM WAV file in ms from its header, or 0. */
    private static long wavDurationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return 0;
            }
            in.skipBytes(8);
            int byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                if ("fmt ".equals(new String(id, "US-ASCII"))) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt());
                    in.skipBytes((int) size - 12);
                } else if ("data".equals(new String(id, "US-ASCII"))) {
                    long data = Math.min(size, in.length() - in.getFilePointer());
                    return byteRate > 0 ? data * 1000L / byteRate : 0;
                } else {
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        } catch (IOException e) {
            // not a readable WAV
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, whereas the platform's provider returns the MIME type of the item or
        // directory.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes throw in this stub, whereas the platform's provider accepts inserts, deletes and
        // updates.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
