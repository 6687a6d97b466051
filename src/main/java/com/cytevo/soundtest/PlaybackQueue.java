/*
 * Picks next and previous tracks for three modes: 0 plays in order, 1 repeats the current track
 * when PlayerSettings.isEnabled and otherwise acts as 0, and 2 plays in random order with a
 * history. The Track methods walk a database playlist by order number, logging draws in
 * playHistory and rows in cachedItems. The Item methods walk file groups and the sorted file list,
 * logging file ids in randomPlayHistory. Once all entries have been drawn, random mode replays
 * from the history.
 */
package com.cytevo.soundtest;

import com.cytevo.component.fileChooser.FileGroup;
import com.cytevo.component.fileChooser.FileInfoBase;
import com.cytevo.component.fileChooser.SentenceItem;
import com.cytevo.component.fileChooser.FileListManager;
import com.cytevo.component.fileChooser.ItemMeta;
import com.cytevo.component.fileChooser.PlayerDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PlaybackQueue {

	private final String tag = "AudioPicker";
	/**
	 * Playlist rows keyed by order number, filled by random draws. Random replay and back steps in
	 * the Track methods return only rows found here.
	 */
	Map<Integer, ItemMeta> cachedItems = new HashMap<Integer, ItemMeta>();

	/**
	 * Static, so the position in groups is shared by every instance; -1 means nothing has been
	 * chosen yet.
	 */
	protected static int groupIndex = -1;
	protected static int itemIndex = -1;
	protected List<FileGroup> groups = new ArrayList<FileGroup>();
	protected List<SentenceItem> currentItems = new ArrayList<SentenceItem>();

	protected List<SentenceItem> allItems = null;

	/**
	 * historyPosition indexes whichever history is being walked back; -1 starts the walk at the
	 * tail.
	 */
	boolean stepBack = true;
	int historyPosition = -1;
	/**
	 * First id replayed in the current round. Entries from it to the tail have been replayed,
	 * those ahead of it are still waiting, and -1 means no round is open.
	 */
	private Integer lastRandomId = -1;
	private Integer lastSequenceId = -1;
	ConcurrentLinkedQueue<Integer> playHistory = new ConcurrentLinkedQueue<Integer>();
	ConcurrentLinkedQueue<Integer> randomPlayHistory = new ConcurrentLinkedQueue<Integer>();

	private static PlayerDbHelper dbHelper;

	/**
	 * Built once on first use from the application context, which ThisApplication.onCreate must
	 * already have set.
	 */
	public static PlayerDbHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new PlayerDbHelper(ThisApplication.getAppContext(),
					"YMXSoundRepeator.db", null, 5);
		}
		return dbHelper;
	}

	/**
	 * Accepts a replay candidate only if it sits ahead of the marker, moving it to the tail and
	 * returning it; otherwise it returns -1 so the caller draws again. When the candidate is the
	 * marker and the marker is at the head, a new round starts with it. Example: history [3, 1, 2]
	 * with marker -1 and candidate 1 gives [3, 2, 1] with marker 1. Candidate 3 then gives [2, 1,
	 * 3]. Candidate 3 again meets the marker first and returns -1.
	 */
	private Integer updateRandomHistory(Integer newRandomId) {
		boolean passedLast = false;
		boolean drawnNew = false;
		for (Integer item : randomPlayHistory) {
			if (passedLast) {
				if (item.intValue() == newRandomId.intValue()) {
					break;
				}
			} else {
				if (item.intValue() == newRandomId.intValue()) {
					if (!lastRandomId.equals(newRandomId)) {
						drawnNew = randomPlayHistory.remove(newRandomId);
					} else {
						if (lastRandomId.equals(randomPlayHistory.peek())) {
							drawnNew = randomPlayHistory.remove(lastRandomId);
							lastRandomId = -1;
						}
					}
					break;
				}
			}
			if (item.intValue() == lastRandomId.intValue()) {
				passedLast = true;
			}
		}
		if (drawnNew) {
			randomPlayHistory.add(newRandomId);
			if (lastRandomId < 0) {
				lastRandomId = newRandomId;
			}
			return newRandomId;
		} else {
			return -1;
		}
	}
	
	/**
	 * Applies the same replay rule as updateRandomHistory, to playHistory and its own marker.
	 */
	private Integer updateSequenceHistory(Integer newSequenceId) {
		boolean passedLast = false;
		boolean drawnNew = false;
		for (Integer item : playHistory) {
			if (passedLast) {
				if (item.intValue() == newSequenceId.intValue()) {
					break;
				}
			} else {
				if (item.intValue() == newSequenceId.intValue()) {
					if (!lastSequenceId.equals(newSequenceId)) {
						drawnNew = playHistory.remove(newSequenceId);
					} else {
						if (lastSequenceId.equals(playHistory.peek())) {
							drawnNew = playHistory.remove(lastSequenceId);
							lastSequenceId = -1;
						}
					}
					break;
				}
			}
			if (item.intValue() == lastSequenceId.intValue()) {
				passedLast = true;
			}
		}
		if (drawnNew) {
			playHistory.add(newSequenceId);
			if (lastSequenceId < 0) {
				lastSequenceId = newSequenceId;
			}
			return newSequenceId;
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns the largest file id, or -1 for a null or empty list; replay candidates run from 0 up
	 * to this value.
	 */
	private Integer findMaxItemId() {
		if (allItems == null || allItems.size() == 0) {
			return -1;
		}
		Integer maxId = -1;
		for (SentenceItem item : allItems) {
			maxId = maxId < item.getFileId() ? item.getFileId() : maxId;
		}
		return maxId;
	}

	/**
	 * Returns the id at a zero-based position, or -1 when the position is past the end.
	 */
	private Integer getSequenceIdAt(int targetPosition) {
		Integer id = -1;
		Iterator<Integer> pIterator = playHistory.iterator();
		Iterator<Integer> iterator = pIterator;
		int position = 0;
		while (iterator.hasNext()) {
			if (position == targetPosition) {
				id = iterator.next();
				break;
			} else {
				iterator.next();
				position++;
			}
		}
		return id;
	}

	private Integer getRandomIdAt(int targetPosition) {
		Integer id = -1;
		Iterator<Integer> rIterator = randomPlayHistory.iterator();
		Iterator<Integer> iterator = rIterator;
		int position = 0;
		while (iterator.hasNext()) {
			if (position == targetPosition) {
				id = iterator.next();
				break;
			} else {
				iterator.next();
				position++;
			}
		}
		return id;
	}

	public FileInfoBase getNextTrack(int playbackMode) {
		stepBack = false;
		switch (playbackMode) {
		case 0:
			int lastTrackId = 0;
			// A song not in the playlist counts as order 0, and past the last row the mode wraps
			// to order number 1.
			ItemMeta last = getDbHelper().getPlaylistItemByPath(LocalPlaybackService.currentLocalSong.getPath());
			if (last != null) {
				lastTrackId = last.getOrderNum();
			}
			ItemMeta meta = getDbHelper().getNextPlaylistItem(lastTrackId);
			if (meta == null) {
				meta = getDbHelper().getPlaylistItemByOrderNum(1);
				if (meta == null) {
					return null;
				} else {
					return meta.getEntry();
				}
			} else {
				return meta.getEntry();
			}
		case 1:
			if (PlayerSettings.isEnabled) {
				return LocalPlaybackService.currentLocalSong;
			} else {
				return getNextTrack(0);
			}
		case 2:
			int size = getDbHelper().getPlaylistCount();
			if (size > 0 && playHistory.size() < size) {
				int random = -1;
				do {
					// nextInt(size + 1) yields 0 to size, and 0 and already-drawn numbers are
					// rejected. So with size 4 and history [2, 4], it keeps drawing until 1 or 3.
					random = new Random().nextInt(size + 1);
				} while (random < 1 || playHistory.contains(random));
				if (random > 0) {
					ItemMeta info = getDbHelper().getPlaylistItemByOrderNum(random);
					if (info != null) {
						FileInfoBase item = info.getEntry();
						playHistory.add(random);
						cachedItems.put(random, info);
						return item;
					}
				}
				return null;
			}
			if (size > 0 && playHistory.size() == size) {
				// Every track has been drawn once: pick again from the history
				Integer id = -1;
				do {
					// Retries until the history rule accepts a positive id, whose row is then
					// taken from cachedItems.
					id = updateSequenceHistory(new Random().nextInt(size + 1));
				} while (id < 1);
				ItemMeta p = cachedItems.get(id);
				return p.getEntry();
			}
			return null;
		default:
			break;
		}
		return null;
	}

	/**
	 * Mode 0 returns null at the first row or when the current song is not in the playlist.
	 */
	public FileInfoBase getPreviousTrack(int playbackMode) {
		FileInfoBase item = null;
		switch (playbackMode) {
		case 0:
			ItemMeta last = getDbHelper().getPlaylistItemByPath(LocalPlaybackService.currentLocalSong.getPath());
			if (last != null) {
				ItemMeta meta = getDbHelper().getPreviousPlaylistItem(last.getOrderNum());
				if (meta == null) {
					return null;
				} else {
					return meta.getEntry();
				}
			} else {
				return null;
			}
		case 1:
			if (PlayerSettings.isEnabled) {
				return LocalPlaybackService.currentLocalSong;
			} else {
				return getPreviousTrack(0);
			}
		case 2:
			stepBack = true;
			if (playHistory.isEmpty()) {
				return null;
			}
			// 根据Position获取PlayerItemId
			Integer id = -1;
			// stepBack was just set true, so historyPosition alone decides the step. With 3
			// entries, successive back steps visit positions 2, 1, 0, then 2 again.
			if (stepBack && historyPosition != -1) {
				historyPosition--;
				if (historyPosition < 0) {
					historyPosition = playHistory.size() - 1;
				}
			} else {
				historyPosition = playHistory.size() - 1;
			}
			id = getSequenceIdAt(historyPosition);
			if (cachedItems == null) {
				return null;
			} else {
				if (cachedItems.size() == 0) {
					return null;
				}
			}
			ItemMeta playerItem = cachedItems.get(id);
			if (playerItem != null) {
				item = playerItem.getEntry();
			}
			return item;
		default:
			break;
		}
		return null;
	}

	public FileGroup getCurrentGroup() {
		return groups.get(groupIndex);
	}

	/**
	 * Loads the sorted file list on the first call and returns null if that list is empty.
	 */
	public SentenceItem getNextItem(int playbackMode) {
		stepBack = false;
		SentenceItem item = null;
		if (allItems == null) {
			allItems = FileListManager.getSortedFiles();
			if (allItems == null || allItems.size() == 0) {
				return null;
			}
		}
		switch (playbackMode) {
		case 0:
			// Wraps from the last file of the last group to group 0, file 0. From the reset state,
			// the first call lands on group 0, file 0.
			if (itemIndex + 1 >= currentItems.size()) {
				if (groupIndex + 1 >= groups.size()) {
					groupIndex = 0;
					itemIndex = 0;
					if (groups.size() > 0) {
						currentItems = groups.get(groupIndex).getFiles();
						if (currentItems.size() > 0) {
							return currentItems.get(itemIndex);
						} else {
							return null;
						}
					} else {
						return null;
					}
				} else {
					itemIndex = 0;
					groupIndex++;
					currentItems = groups.get(groupIndex).getFiles();
					return currentItems.get(itemIndex);
				}
			} else {
				itemIndex++;
				return currentItems.get(itemIndex);
			}
		case 1:
			if (PlayerSettings.isEnabled) {
				return LocalPlaybackService.currentTrack;
			} else {
				return getNextItem(0);
			}
		case 2:
			Integer id = -1;
			// Redraws random indexes until the file id is not yet in the history.
			if (allItems.size() > 0 && randomPlayHistory.size() < allItems.size()) {
				do {
					int random = new Random().nextInt(allItems.size());
					item = allItems.get(random);
				} while (randomPlayHistory.contains(item.getFileId()));
				if (item != null) {
					randomPlayHistory.add(item.getFileId());
					return item;
				} else {
					return null;
				}
			} else {
				Iterator<Integer> historyIterator = randomPlayHistory.iterator();
				while (historyIterator.hasNext()) {
					historyIterator.next();
				}
				Integer start = findMaxItemId();
				if (start < 0) {
					return null;
				}
				do {
					// Retries until a candidate is accepted, then maps the accepted id back to its
					// file.
					id = updateRandomHistory(new Random().nextInt(start + 1));
				} while (id < 0);
				Iterator<Integer> historyIterator2 = randomPlayHistory.iterator();
				while (historyIterator2.hasNext()) {
					historyIterator2.next();
				}
				for (SentenceItem item2 : allItems) {
					if (id.equals(item2.getFileId())) {
						return item2;
					}
				}
				return null;
			}
		default:
			break;
		}
		return null;
	}

	/**
	 * historyPosition, stepBack and allItems keep their current values.
	 */
	public void reset() {
		groupIndex = -1;
		itemIndex = -1;
		groups.clear();
		currentItems.clear();
		playHistory.clear();
		randomPlayHistory.clear();
		cachedItems.clear();
		lastRandomId = -1;
		lastSequenceId = -1;
	}

	public SentenceItem getPreviousItem(int playbackMode) {
		SentenceItem file = null;
		switch (playbackMode) {
		case 0:
			// At the first file of group 0, it stays there rather than wrapping.
			if (itemIndex - 1 < 0) {
				if (groupIndex - 1 < 0) {
					groupIndex = 0;
					itemIndex = 0;
					if (groups.size() > 0) {
						currentItems = groups.get(groupIndex).getFiles();
						if (currentItems.size() > 0) {
							return currentItems.get(itemIndex);
						} else {
							return null;
						}
					} else {
						return null;
					}
				} else {
					groupIndex--;
					currentItems = groups.get(groupIndex).getFiles();
					itemIndex = currentItems.size() - 1;
					return currentItems.get(itemIndex);
				}
			} else {
				itemIndex--;
				return currentItems.get(itemIndex);
			}
		case 1:
			if (PlayerSettings.isEnabled) {
				return LocalPlaybackService.currentTrack;
			} else {
				return getPreviousItem(0);
			}
		case 2:
			stepBack = true;
			if (randomPlayHistory.isEmpty()) {
				return null;
			}
			Integer id = -1;
			if (stepBack && historyPosition != -1) {
				historyPosition--;
				if (historyPosition < 0) {
					historyPosition = randomPlayHistory.size() - 1;
				}
			} else {
				historyPosition = randomPlayHistory.size() - 1;
			}
			id = getRandomIdAt(historyPosition);
			if (allItems == null) {
				return null;
			} else {
				if (allItems.size() == 0) {
					return null;
				}
			}
			for (SentenceItem file2 : allItems) {
				if (id.equals(file2.getFileId())) {
					return file2;
				}
			}
			return null;
		default:
			break;
		}
		return file;
	}

}
