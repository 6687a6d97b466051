/*
 * Wraps one static MediaScannerConnection that registers audio files with the Android media
 * scanner. start connects and, once connected, sends message 214 to the caller's handler;
 * scanFiles does nothing while disconnected, so it belongs after that message. Each completed scan
 * increments a counter, and when the counter reaches the number of files passed in, the listener
 * receives the count. reset disconnects and clears all state, while separate helpers filter a
 * directory down to visible media files by extension.
 */
package com.cytevo.component.fileChooser;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

public class MediaScanner {
    private static Handler handler;
    private static Context context;
    private static MediaScannerConnection connection;
    /**
     * The extension match is case-sensitive, so only all-lowercase and all-uppercase forms match
     * and ".Mp3" does not.
     */
    private static final String[] MEDIA_EXTENSIONS = new String[] { ".mp3", ".wav", ".flac", ".aac", ".3gp", ".mp4", ".m4a", ".mid", ".xmf", ".mxmf", ".ogg",".mkv",".MP3", ".WAV", ".FLAC", ".AAC", ".3GP", ".MP4", ".M4A", ".MID", ".XMF", ".MXMF", ".OGG",".MKV" };
    private static int scannedCount = 0, totalCount = 0;
    public static ScanListener listener;
    public interface ScanListener{
        void onScanFinished(int count);
    }
    private static MediaScannerConnection.MediaScannerConnectionClient scannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {
            handler.sendEmptyMessage(214);
        }
        @Override
        public void onScanCompleted(String s, Uri uri) {
            // Callbacks arrive once per scanned path; with 3 files, the listener fires on the
            // third completion with a count of 3.
            scannedCount++;
            if(listener != null && scannedCount == totalCount) {
                listener.onScanFinished(scannedCount);
            }
        }
    };

    public static void reset() {
        if (connection!=null) {
            connection.disconnect();
        }
        connection = null;
        scannedCount = 0;
        totalCount = 0;
        handler = null;
        context = null;
    }
    
    public static void start(Context ctx, Handler hdlr) {
        context = ctx;
        handler = hdlr;
        // When a connection is already connected, no new one is made and no new connected message
        // is sent, though the stored context and handler are still replaced.
        if (connection!=null && connection.isConnected()) return;
        connection = new MediaScannerConnection(context, scannerClient);
        connection.connect();
    }

    public static void scanFiles(List<File> files){
        scannedCount = 0;
        // The counters restart on each call, so completions are counted against this batch only.
        totalCount = files.size();
        if(files == null || files.size() == 0){
            return;
        }
        // When there is no live connection, the files are skipped and the listener is not called.
        if (connection!=null && connection.isConnected()) {
            try {
                for (File file : files) {
                    // Canonical paths resolve links and relative parts; an IOException stops the
                    // rest of the batch.
                    connection.scanFile(file.getCanonicalPath(), "audio/*");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isMediaFile(String path) {
        for (String ext : MEDIA_EXTENSIONS) {
            if (path.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a non-directory, otherwise only the files FileFilterImpl accepts.
     */
    public static File[] listMediaFiles(File dir) {
        if (!dir.isDirectory()) {
            return null;
        }
        return dir.listFiles(new FileFilterImpl());
    }

    // 只接受非隐藏的媒体文件
    private static class FileFilterImpl implements FileFilter {
        @Override
        public boolean accept(File file) {
            // Names starting with "." count as hidden, and directories are rejected even when
            // their name ends in a media extension.
            return file.isFile() && !file.getName().startsWith(".") && isMediaFile(file.getName());
        }
    }
}
