/*
 * Gives static access to the play history in the player database. getHistory reloads rows into the
 * shared historyItems list in place, so an adapter built on that list shows the new rows after
 * notifyDataSetChanged.
 */
package com.cytevo.component.fileChooser;

import com.cytevo.soundtest.ThisApplication;

import java.util.ArrayList;
import java.util.List;

public class HistoryManager {

    public static List<HistoryItem> historyItems = new ArrayList<HistoryItem>();
    private static PlayerDbHelper database;


    public static List<HistoryItem> getHistory() {
        historyItems.clear();
        historyItems.addAll(getDatabase().loadHistory());
        return historyItems;
    }

    public static void setDatabase(PlayerDbHelper database) {
        HistoryManager.database = database;
    }

    public static void addHistory(FileInfoBase song) {
        getDatabase().addToHistory(song);
    }
    /**
     * Clears the stored rows first, then the in-memory list, so a view using the list is empty
     * after its next refresh.
     */
    public static void clearHistory() {
        HistoryManager.getDatabase().clearHistory();
        historyItems.clear();
    }

    /** Whether played songs are written to the history. */
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

	/**
	 * Asks the database for the latest entry instead of checking historyItems, so it works before
	 * getHistory has run.
	 */
	public static boolean isEmpty() {
        return getDatabase().getLatestHistory() == null;
	}

    public static PlayerDbHelper getDatabase() {
        if (database == null) {
            database = new PlayerDbHelper(ThisApplication.getAppContext(), "YMXSoundRepeator.db", null, 5);
        }
        return database;
    }
}
