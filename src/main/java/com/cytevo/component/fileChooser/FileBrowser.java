/*
 * Keeps the static state behind a folder browser: it lists one directory into shared entry lists,
 * tracks which song entries are selected and writes the selection to the player database.
 * scanDirectory refills directoryEntries with sorted subfolders, then sorted .lrc files, then the
 * folder's songs from MusicLibrary, and also fills songEntries, which findBySongId and selectAll
 * later read. Every entry is a single-key map from display name to FileBrowserItem. The selection
 * methods mark items with state 1 or 0 and call the ChangeListener, so setListener must run before
 * they change a selection. All lists are shared static objects that the next scan clears in place.
 */
package com.cytevo.component.fileChooser;

import android.os.Environment;
import android.os.Handler;

import com.cytevo.soundtest.ThisApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowser {

    /**
     * scanDirectory and getDirectoryEntries both return this same object, so a caller holding it
     * sees the next scan clear and refill it.
     */
    private static List<Map<String, FileBrowserItem>> directoryEntries = new ArrayList<Map<String, FileBrowserItem>>();
    /**
     * Holds only the song entries of the last scan; selectAll and findBySongId work from this
     * list, not from directoryEntries.
     */
    private static List<Map<String, FileBrowserItem>> songEntries = new ArrayList<Map<String, FileBrowserItem>>();
    /**
     * Holds the .lrc files of the last scan, sorted by name, until they are appended to
     * directoryEntries.
     */
    private static List<Map<String, FileBrowserItem>> lrcEntries = new ArrayList<Map<String, FileBrowserItem>>();
    private static List<Map<String, FileBrowserItem>> allEntries = new ArrayList<Map<String, FileBrowserItem>>();
    private static List<Map<String, FileBrowserItem>> pendingEntries = new ArrayList<Map<String, FileBrowserItem>>();
    private static PlayerDbHelper database;
    private static FileBrowser.ChangeListener listener;
    private static int playMode;
	public static String storageRoot;
	public static String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

	protected static boolean initialized;
    /**
     * Mutated in place by each scan, so a reference from getCurrentPath follows later scans unless
     * setCurrentPath swaps in another buffer.
     */
    private static StringBuffer currentPath = new StringBuffer();
    /**
     * Selection is unique by path: selectItem skips an item whose path is already here.
     */
    private static List<FileBrowserItem> selectedItems = new ArrayList<FileBrowserItem>();

    /**
     * Creates the helper on first use and reuses it after that; HistoryManager keeps its own
     * instance, opened with the same database name and version.
     */
    public static PlayerDbHelper getDatabase() {
        if (database == null) {
            database = new PlayerDbHelper(ThisApplication.getAppContext(), "YMXSoundRepeator.db", null, 5);
        }
        return database;
    }

    
    /**
     * 在已扫描到的音频列表中查找显示名与给定文件名相同的音频
     * @param entries 音频列表
     * @param path 文件名
     * @return 找到则返回音频信息，否则返回null
     */
    private static FileInfoBase findSongByPath(List<Map<String, FileInfoBase>> entries, String path) {
        // Each map holds one entry, so the first key's value is the song; the match is an exact,
        // case-sensitive compare of the display name with a bare file name such as "a.mp3", not a
        // full path.
        for (Map<String, FileInfoBase> e : entries) {
        	FileInfoBase f = e.get(e.keySet().iterator().next());
        	if(f.getDisplayName() != null && f.getDisplayName().equals(path)) {
        		return f;
        	}
        }
		return null;
	}


	/**
	 * Rebuilds all lists for one folder and empties the selection without resetting item states or
	 * calling the listener. The result is ordered as subfolders by name, then .lrc files by name,
	 * then songs in the order MusicLibrary returns them.
	 */
	public static List<Map<String, FileBrowserItem>> scanDirectory(String path) {
        directoryEntries.clear();
        lrcEntries.clear();
        
        selectedItems.clear();
        
        songEntries.clear();
        
        // The shared buffer is reset and refilled even when the path turns out to be unreadable.
        currentPath.delete(0, currentPath.length());
        currentPath.append(path);
        File[] files = new File(path).listFiles();
        // listFiles returns null for a non-directory or unreadable path; the already-cleared list
        // is returned, so the result is empty rather than null.
        if (files == null) return directoryEntries;
        
        for (File f : files) {
            if (f.isDirectory()) {
            	FileBrowserItem entry = new FileBrowserItem();
            	entry.setDirectory(true);
            	entry.setName(f.getName());
            	entry.setPath(f.getAbsolutePath());
                Map<String, FileBrowserItem> map = new HashMap<String, FileBrowserItem>();
    			map.put(entry.getName(), entry);
    			directoryEntries.add(map);
            }
            // Checked independently of the directory test above; only names ending in lower-case
            // ".lrc" match, so "song.LRC" is skipped.
            if(f.getName().endsWith(".lrc")) {
            	FileBrowserItem entry = new FileBrowserItem();
            	entry.setDirectory(false);
            	entry.setName(f.getName());
            	entry.setPath(f.getAbsolutePath());
                Map<String, FileBrowserItem> map = new HashMap<String, FileBrowserItem>();
    			map.put(entry.getName(), entry);
                lrcEntries.add(map);
            }
            
        }
        if (directoryEntries.size() > 0) {
        	// Orders by each map's single key, the display name, with String.compareTo, which is
        	// case-sensitive: "Music" sorts before "audio" because upper-case letters come first.
        	Comparator C = new Comparator() {

    			@Override
    			public int compare(Object s1, Object s2) {
    				return compareEntries((Map<String, FileBrowserItem>)s1, (Map<String, FileBrowserItem>)s2);
    			}
    			
    			public int compareEntries(Map<String, FileBrowserItem> object1, Map<String, FileBrowserItem> object2) {
    				if (object1 == null || object2 == null) return 0;
    				
    				String path1 = object1.keySet().iterator().next();
    	        	String path2 = object2.keySet().iterator().next();
    	        	
    	        	return path1.compareTo(path2);
        		}
    		};
            Collections.sort(directoryEntries, C);
        }
        // Uses the same name ordering as for directories.
        if (lrcEntries.size() > 0) {
        	Comparator C = new Comparator() {

    			@Override
    			public int compare(Object s1, Object s2) {
    				return compareEntries((Map<String, FileBrowserItem>)s1, (Map<String, FileBrowserItem>)s2);
    			}
    			
    			public int compareEntries(Map<String, FileBrowserItem> object1, Map<String, FileBrowserItem> object2) {
    				if (object1 == null || object2 == null) return 0;
    				
    				String path1 = object1.keySet().iterator().next();
    	        	String path2 = object2.keySet().iterator().next();
    	        	
    	        	return path1.compareTo(path2);
        		}
    		};
            Collections.sort(lrcEntries, C);
        }
        
        // 加载音频
        
        
        directoryEntries.addAll(lrcEntries);
        // Song entries come from MusicLibrary's index for this folder rather than from the files
        // listed above, so only files it returns appear as songs.
        List<Map<String, FileInfoBase>> newSongs = MusicLibrary.searchFolderTracks(path);
        for(Map<String, FileInfoBase> s: newSongs) {
        	FileInfoBase song = s.get(s.keySet().iterator().next());
        	FileBrowserItem entry = new FileBrowserItem();
        	entry.setDirectory(false);
        	entry.setName(song.getDisplayName());
        	entry.setPath(song.getPath());
        	entry.setSong(song);
            Map<String, FileBrowserItem> map = new HashMap<String, FileBrowserItem>();
			map.put(entry.getName(), entry);
            songEntries.add(map);
            // The same map, and so the same item, goes into both lists, which lets selectAll mark
            // the items the browser list displays.
            directoryEntries.add(map);
		}
        
		return directoryEntries;
    }

    /**
     * Finds media files in a folder that MusicLibrary does not yet list and hands them to
     * MediaScanner. Message 213 goes to the handler when there is nothing to scan, and a path that
     * is not a directory does nothing at all.
     */
    public static void scanNewFiles(String path, Handler handler) {
        // path是某个目录 
        File home = new File(path);
        if(home.isDirectory()) {
        	currentPath.delete(0, currentPath.length());
        	currentPath.append(path);
        	File[] files = MediaScanner.listMediaFiles(home);
        	if (files == null) {
        		handler.sendEmptyMessage(213);
        		return;
        	}
        	
        	// 只保留还没有在音频列表中的文件
        	List<File> newFiles = new ArrayList<File>();
        	// Files are compared by bare file name, so a file counts as known when an indexed song
        	// of this folder has that display name.
        	List<Map<String, FileInfoBase>> oldSongs = MusicLibrary.searchFolderTracks(path);
        	for (File f : files) {
        		FileInfoBase existing = findSongByPath(oldSongs, f.getName());
        		if(existing == null) {
        			newFiles.add(f);
        		}
        	}
        	if(newFiles.size() == 0) {
        		handler.sendEmptyMessage(213);
        		return;
        	}
	        	// No message is sent on this path; only the two empty cases above send 213.
	        	MediaScanner.scanFiles(newFiles);       	
        }
	}

	/**
	 * Matches by path, not by identity; after removing it returns at once, which also keeps the
	 * for-each loop from reading the list after it changed.
	 */
	public static void deselectItem(FileBrowserItem item) {
        if (item == null) return;
        if (item.getPath() == null) return;
        for (FileBrowserItem i : selectedItems) {
        	if (i == null) continue;
        	if (i.getPath() == null) continue;
            if (i.getPath().equals(item.getPath())) {
                selectedItems.remove(item);
                i.setState(0);
                listener.onChanged();
                return;
            }
        }
    }

    
    /**
     * Items with a null path are ignored, and an item whose path is already selected is neither
     * added again nor announced to the listener.
     */
    public static void selectItem(FileBrowserItem b) {
        if (b == null) return;
        if (b.getPath() == null) return;
        for (FileBrowserItem i : selectedItems) {
        	if (i == null) continue;
        	if (i.getPath() == null) continue;
            if (i.getPath().equals(b.getPath())) return;
        }
        selectedItems.add(b);
        b.setState(1);
        listener.onChanged();
    }
    
	/**
	 * Searches only the songs from the last scanDirectory, matching getSongId().
	 */
	public static FileBrowserItem findBySongId(int songId) {
        // Every song entry had setSong called during the scan, so getSong is not null here;
        // returns the first match, or null when the id is absent or no scan has run.
        for (Map<String, FileBrowserItem> e : songEntries) {
        	FileBrowserItem f = e.get(e.keySet().iterator().next());
    		
            if (f.getSong().getSongId() == songId) {
                return f;
            }
        }
        return null;
    }
	
	/**
	 * Stores the result in storageRoot, including null on failure, and reports whether a root was
	 * found.
	 */
	public static boolean resolveStorageRoot() {
		storageRoot = findStorageRoot();
    	if(storageRoot != null) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * 返回第一个可写、非隐藏且不是符号链接的挂载目录
     */
    private static String findStorageRoot() {
        // Mounts are looked for under /storage, falling back to /mnt when /storage does not exist.
        File mntDir = new File("/storage");

        if (!mntDir.exists())
            mntDir = new File("/mnt");

        File[] mounts = mntDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory()
                        && file.exists()
                        && file.canWrite()
                        && !file.isHidden()
                        && !isSymbolicLink(file);
            }
        });
        
        // listFiles gives no fixed order, so with several qualifying mounts the choice follows the
        // file system listing; null means the folder could not be listed or nothing passed the
        // filter.
        if (mounts != null && mounts.length > 0) {
            return mounts[0].getAbsolutePath();
        }

        return null;
    }

    /**
     * Compares a path whose parent is resolved but whose own name is kept with the fully resolved
     * path. For /storage/sdcard resolving to /storage/emulated/0 the two differ and it counts as a
     * link, while a link higher up in the parent chain does not.
     */
    private static boolean isSymbolicLink(File file) {
        try {
        	if(file.getParent() != null) {
	            File canDir = file.getParentFile().getCanonicalFile();
	            File ca = new File(canDir, file.getName());
	            return !ca.getCanonicalFile().equals(ca.getAbsoluteFile());
        	}
        	// Without a parent the whole path is compared, so a link anywhere in it counts.
        	return !file.getCanonicalFile().equals(file.getAbsoluteFile());
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

	public static long insertItem(FileBrowserItem b) {
        return getDatabase().addEntryToPlaylist(b);
    }

	/**
	 * Resets every selected item's state before emptying the list, then always notifies the
	 * listener, even when nothing was selected.
	 */
	public static void clearSelection() {
        for (FileBrowserItem item : selectedItems) {
            item.setState(0);
        }
        selectedItems.clear();
        listener.onChanged();
    }

	public static void setListener(FileBrowser.ChangeListener l) {
        listener = l;
    }
	
	public interface ChangeListener {
        void onChanged();
    }

	public static void saveSelection() {
        // Copies the selection first because selectedItems is cleared right after, so the list
        // passed to the database is not emptied by that clear.
        List<FileBrowserItem> swappedItems = new ArrayList<FileBrowserItem>();
        for (FileBrowserItem item : selectedItems) {
            swappedItems.add(item);
            item.setState(0);
        }
        getDatabase().addEntriesToPlaylist(swappedItems);
        selectedItems.clear();
        listener.onChanged();
    }
	
	/*
     * 选择所有歌曲
     */
    public static void selectAll() {
    	if(songEntries != null) {
			if(songEntries.size() == 0) {
				return;
			}
			// Replaces the whole selection with every song from the last scan; items left out are
			// shown unselected.
			for (FileBrowserItem item : selectedItems) item.setState(0);
			selectedItems.clear();
			for(Map<String, FileBrowserItem> s: songEntries) {
				FileBrowserItem song = s.get(s.keySet().iterator().next());
				selectedItems.add(song);
				song.setState(1);
			}
			listener.onChanged();
    	}
    }
    
    public static List<Map<String, FileBrowserItem>> getDirectoryEntries() {
        return directoryEntries;
    }
    
	public static StringBuffer getCurrentPath() {
        return currentPath;
    }
	
	public static List<FileBrowserItem> getSelectedItems() {
        return selectedItems;
    }

	public static int getPlayMode() {
        return playMode;
	}
	/**
	 * Replaces the buffer object itself; references taken earlier from getCurrentPath keep the old
	 * one.
	 */
	public static void setCurrentPath(StringBuffer currentPath2) {
		currentPath = currentPath2;
	}
	public static void setPlayMode(int playMode2) {
		playMode = playMode2;
	}
	public static List<Map<String, FileBrowserItem>> getSongEntries() {
		return songEntries;
	}
}
