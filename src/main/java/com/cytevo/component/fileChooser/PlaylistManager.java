/*
 * Holds the playlist screen's shared state in static fields: the selection list, the display mode,
 * the button flags and the scroll window the fragment uses while moving entries. addPlaylist,
 * removePlaylist, selectAll and deselectAll update each entry's checked flag and then call the
 * single registered listener, so setListener must run before any of them changes the selection.
 * The move methods find the lowest and highest order numbers in the selection, pass that range to
 * the database helper and re-sort the helper's entry list by order number. The helper itself is
 * created lazily on first use.
 */
package com.cytevo.component.fileChooser;

import com.cytevo.soundtest.ThisApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 1. add, remove, select all and deselect all call the registered listener
 * 
 * 2. it will check whether the entry is already selected and will not add a repeat entry if it exists
 */
public class PlaylistManager {

	/**
	 * Only one listener is kept, and a later setListener replaces it; it is invoked directly, so
	 * it must be set before the selection changes.
	 */
	private static PlaylistChangeListener changeListener;

	/**
	 * The current selection: entries ticked by the user, each a one-key map from id to ItemMeta.
	 */
	private static List<Map<Integer, ItemMeta>> playlists = new ArrayList<Map<Integer, ItemMeta>>();
	private static PlayerDbHelper database = null;
	public static int lastActionId = Integer.MIN_VALUE;// init value
	/**
	 * scrollAnchor holds the visible row count and scrollOffset the first visible position
	 * captured when a run of single-step moves starts; -1 means no run.
	 */
	public static int scrollAnchor = -1;
	public static int scrollOffset = -1;
	/**
	 * Refreshed on every scroll by the fragment's scroll listener.
	 */
	public static int firstVisibleItem = -1;
	public static int visibleItemCount = -1;
	/**
	 * Button-state flags written by the fragment's change listener and read by updateButtons and
	 * onClick.
	 */
	public static boolean allUnchecked;  
	public static boolean allChecked;
	public static boolean hasItems;
	public static boolean canMove;

	/**
	 * Creates the helper on the first call from the app context with fixed name and number
	 * arguments, then returns the same instance.
	 */
	public static PlayerDbHelper getDatabase() {
		if (database == null) {
			database = new PlayerDbHelper(ThisApplication.getAppContext(),
					"YMXSoundRepeator.db", null,
					5);
		}
		return database;
	}

	public static Map<Integer, ItemMeta> getPlaylistById(Integer playlistId) {
		return PlaylistManager.getDatabase().findPlaylistEntry(playlistId);
	}

	/**
	 * display the multi checkbox ,or hide
	 * 
	 * @param mode
	 */
	public static void setMode(int mode) {
		PlaylistManager.mode = mode;
	}

	public static void setDatabase(PlayerDbHelper database) {
		PlaylistManager.database = database;
	}

	public static void setListener(PlaylistChangeListener listener) {
		changeListener = listener;
	}

	// adds the song to the playlist in the database
	public static void savePlaylist(FileInfoBase fileInfo) {
		PlaylistManager.getDatabase().addSongToPlaylist(fileInfo);

	}

	/**
	 * An entry whose key is already selected is ignored without a listener call; otherwise it is
	 * appended, marked checked (1) and the listener is notified.
	 */
	public static void addPlaylist(Map<Integer, ItemMeta> entry) {
		for (Map<Integer, ItemMeta> item : playlists) {
			if (item.keySet().iterator().next().intValue() == entry.keySet().iterator()
					.next().intValue()) {
				return;
			}
		}

		playlists.add(entry);

		entry.get(entry.keySet().iterator().next()).setChecked(1);
		changeListener.onChange();
	}
	
	/**
	 * The shown code uses 0 for normal display and 2 for multi-choice with checkboxes.
	 */
	private static int mode = 0; //there are two mode, noraml to display check ,and multiChoice
	public static int getMode() {
		return mode;
	}

	public static int getModeFromDb() {
		return PlaylistManager.getDatabase().getPlaylistCount();

	}
	
	/**
	 * Removes the selected entry with the same key, clears its checked flag and notifies; a null
	 * or unselected entry changes nothing and does not notify. The loop breaks right after remove
	 * so iteration stops once the list has changed.
	 */
	public static synchronized void removePlaylist(Map<Integer, ItemMeta> entry) {
		if (entry == null) {
			return;
		}
		Integer entryId = entry.keySet().iterator().next();
		Integer position = -1;
		for (Map<Integer, ItemMeta> item : playlists) {
			if (item.keySet().iterator().next().intValue() == entryId.intValue()) {
				playlists.remove(item);
				item.get(item.keySet().iterator().next()).setChecked(0);
				changeListener.onChange();
				break;
			}
		}
	}
	 
	/**
	 * Uses the helper's in-memory entry list when it is non-empty and its size equals the stored
	 * count; otherwise reloads from the database. A null result becomes an empty list, so callers
	 * always get a list.
	 */
	public static List<Map<Integer, ItemMeta>> getPlaylists() {
		List<Map<Integer, ItemMeta>> entries;
		int tempLastActionId = lastActionId;
		if ((PlaylistManager.getDatabase().getPlaylistEntries().size() == PlaylistManager
				.getDatabase().getPlaylistCount())
				&& PlaylistManager.getDatabase().getPlaylistEntries().size() > 0) {
			entries = PlaylistManager.getDatabase().getPlaylistEntries();
		}
		// otherwise load from the database
		else {
			entries = PlaylistManager.getDatabase().loadPlaylist();
		}
		if (entries == null) {
			entries = new ArrayList<Map<Integer, ItemMeta>>();
		}
		return entries;
	}

	/**
	 * Scans the selection for its lowest and highest order numbers, e.g. orders 4,5,6 give min 4
	 * and max 6, and passes that range to the helper. Nothing moves when max already equals the
	 * entry count. The entry list is re-sorted afterwards so list positions follow the new order
	 * numbers.
	 */
	public static void moveToBottom() {
		int max = 0;
		int min = 0;
		for (int i = 0; i < playlists.size(); i++) {
			Map<Integer, ItemMeta> entry = playlists.get(i);
			int position = entry.get(entry.keySet().iterator().next())
					.getOrderNum();
			// The first entry seeds both bounds; an empty selection leaves min and max at 0.
			if (i == 0) {
				min = position;
				max = min;
			}
			if (position > max) {
				max = position;
			}
			if (position < min) {
				min = position;
			}
		}
		PlaylistManager.getDatabase();
		if (max == PlayerDbHelper.playlistEntries.size()) {
			return;
		}
		PlaylistManager.getDatabase().moveItemToBack(min, max);
		final Comparator<Map<Integer, ItemMeta>> comp = new Comparator<Map<Integer, ItemMeta>>() {
			@Override
			public int compare(Map<Integer, ItemMeta> u1,
					Map<Integer, ItemMeta> u2) {
				if (u1 != null && u2 != null) {
					return u1.get(u1.keySet().iterator().next()).getOrderNum()
							.compareTo(
									u2.get(u2.keySet().iterator().next())
											.getOrderNum());
				} else {
					return 0;
				}
			}
		};
		Collections.sort(PlaylistManager.getDatabase().getPlaylistEntries(),
				comp);

	}

	/**
	 * Same range scan as moveToBottom; nothing moves when the block already starts at order 1.
	 */
	public static void moveToTop() {
		int min = 0;
		int max = 0;

		for (int i = 0; i < playlists.size(); i++) {
			Map<Integer, ItemMeta> entry = playlists.get(i);
			int position = entry.get(entry.keySet().iterator().next())
					.getOrderNum();
			if (i == 0) {
				min = position;
				max = min;
			}
			if (position > max) {
				max = position;
			}
			if (position < min) {
				min = position;
			}
		}
		if (min == 1) {
			return;
		}
		PlaylistManager.getDatabase().moveItemToFront(min, max);
		final Comparator<Map<Integer, ItemMeta>> comp = new Comparator<Map<Integer, ItemMeta>>() {
			@Override
			public int compare(Map<Integer, ItemMeta> u1,
					Map<Integer, ItemMeta> u2) {
				if (u1 != null && u2 != null) {
					return u1.get(u1.keySet().iterator().next()).getOrderNum()
							.compareTo(
									u2.get(u2.keySet().iterator().next())
											.getOrderNum());
				} else {
					return 0;
				}
			}
		};
		Collections.sort(PlaylistManager.getDatabase().getPlaylistEntries(),
				comp);

	}

	/**
	 * Same range scan; a block already starting at order 1 stays put, otherwise the helper shifts
	 * the range up one place.
	 */
	public static void moveUp() {
		int min = 0;
		int max = 0;

		for (int i = 0; i < playlists.size(); i++) {
			Map<Integer, ItemMeta> entry = playlists.get(i);
			int position = entry.get(entry.keySet().iterator().next())
					.getOrderNum();
			if (i == 0) {
				min = position;
				max = min;
			}
			if (position > max) {
				max = position;
			}
			if (position < min) {
				min = position;
			}
		}
		if (min == 1) {
			return;
		}

		PlaylistManager.getDatabase().moveItemUp(min, max);
		final Comparator<Map<Integer, ItemMeta>> comp = new Comparator<Map<Integer, ItemMeta>>() {
			@Override
			public int compare(Map<Integer, ItemMeta> u1,
					Map<Integer, ItemMeta> u2) {
				if (u1 != null && u2 != null) {
					return u1.get(u1.keySet().iterator().next()).getOrderNum()
							.compareTo(
									u2.get(u2.keySet().iterator().next())
											.getOrderNum());
				} else {
					return 0;
				}
			}
		};
		Collections.sort(PlaylistManager.getDatabase().getPlaylistEntries(),
				comp);
	}

	/**
	 * Same range scan; a block already ending at the last order number stays put, otherwise the
	 * helper shifts the range down one place.
	 */
	public static void moveDown() {
		int max = 0;
		int min = 0;
		for (int i = 0; i < playlists.size(); i++) {
			Map<Integer, ItemMeta> entry = playlists.get(i);
			int position = entry.get(entry.keySet().iterator().next())
					.getOrderNum();
			if (i == 0) {
				max = position;
				min = max;
			}
			if (position > max) {
				max = position;
			}
			if (position < min) {
				min = position;
			}
		}
		PlaylistManager.getDatabase();
		if (max == PlayerDbHelper.playlistEntries.size()) {
			return;
		}

		PlaylistManager.getDatabase().moveItemDown(min, max);
		final Comparator<Map<Integer, ItemMeta>> comp = new Comparator<Map<Integer, ItemMeta>>() {
			@Override
			public int compare(Map<Integer, ItemMeta> u1,
					Map<Integer, ItemMeta> u2) {
				if (u1 != null && u2 != null) {
					return u1.get(u1.keySet().iterator().next()).getOrderNum()
							.compareTo(
									u2.get(u2.keySet().iterator().next())
											.getOrderNum());
				} else {
					return 0;
				}
			}

		};
		Collections.sort(PlaylistManager.getDatabase().getPlaylistEntries(),
				comp);
	}

	/**
	 * Rebuilds the selection from every stored entry, loading from the database first when the
	 * helper's list is empty, and marks each one checked.
	 */
	public static void selectAll() {
		playlists.clear();

		if (PlaylistManager.getDatabase().getPlaylistEntries().isEmpty()) {
			PlaylistManager.getDatabase().loadPlaylist();
		}
		List<Map<Integer, ItemMeta>> entries = PlaylistManager.getDatabase()
				.getPlaylistEntries();
		for (Map<Integer, ItemMeta> item : entries) {
			playlists.add(item);
			item.get(item.keySet().iterator().next()).setChecked(1);
		}
		changeListener.onChange();
	}

	/**
	 * Flags are cleared before the list is emptied so every formerly selected entry shows
	 * unchecked.
	 */
	public static void deselectAll() {
		for (Map<Integer, ItemMeta> item : playlists) {
			item.get(item.keySet().iterator().next()).setChecked(0);
		}
		playlists.clear();
		changeListener.onChange();
	}

	// delete the selected items from the playlist in the database
	public static void saveList() {
		// The selection list itself is passed; callers clear it only after this returns.
		PlaylistManager.getDatabase().removePlaylistItems(playlists);
	}

	/**
	 * Returns the live list rather than a copy, so sorting it in the fragment reorders the
	 * selection here.
	 */
	public static List<Map<Integer, ItemMeta>> getSelected() {
		return playlists;
	}

	// callback of listener
	public interface PlaylistChangeListener {
		public void onChange();
	}
}
