/*
 * Static settings and data store for the player, backed by one PlayerDbHelper created on first
 * use. Most setters wrap a name and an integer or string in a FileRecord and hand it to the
 * helper, with the record's path acting as the key, and the getters read those keys back. The
 * class also holds the current mode and references to the playback service and main activity.
 * setServices must fill these references before loadLastPlayed, applySpeed or applyOrderOfPlaying
 * run, because those methods dereference them.
 */
package com.cytevo.soundtest;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.cytevo.component.fileChooser.FileInfoBase;
import com.cytevo.component.fileChooser.SentenceItem;
import com.cytevo.component.fileChooser.FileRecord;
import com.cytevo.component.fileChooser.HistoryItem;
import com.cytevo.component.fileChooser.PlayerDbHelper;
import com.cytevo.soundtest.util.AppUtils;

import java.util.List;

public class PlayerSettings {

    /**
     * Set true by loadLastPlayed only when a history entry exists, and never cleared in this
     * class.
     */
    public static boolean reviewLoaded = false;
    public static boolean isEnabled = true;
    private static LocalPlaybackService playbackService;
    private static MainActivity mainActivity;

    private static PlayerDbHelper database;

    /**
     * The modes are Integer objects compared with ==. That matches for autoboxed 0 and 1, because
     * Integer.valueOf returns cached instances for small values.
     */
    public static final Integer MODE_ORIGINAL = 0;
    public static final Integer MODE_SIMULATE = 1;

    /**
     * Stays -1 until setCurrentMode is called. That value matches neither mode, so tests for
     * MODE_SIMULATE take their other branch.
     */
    private static Integer currentMode = -1;

    public static int countOfRecords(SentenceItem sentence) {
        return getDatabase().setPassed(sentence, 1);
    }

    public static long queryRangeValue(FileInfoBase sentence, long sentenceId, long modeId) {
        return getDatabase().addSentence(sentence, sentenceId, modeId);
    }

    /**
     * Lazily builds the helper with the app context, the database file name and version 5. Later
     * calls return the same instance until setDatabase replaces it.
     */
    public static PlayerDbHelper getDatabase() {
        if (database == null) {
            database = new PlayerDbHelper(ThisApplication.getAppContext(), "YMXSoundRepeator.db", null, 5);
        }
        return database;
    }

    /**
     * Returns null when the helper has no value for the name, which saveIntSetting relies on to
     * detect a missing row.
     */
    public static Integer getIntegerSetting(String name) {
        PlayerDbHelper helper = getDatabase();
        return helper.getIntParam(name);
    }

    public static void insertRecord(FileRecord record) {
        getDatabase().insertIntParam(record);
    }

    public static void setDatabase(PlayerDbHelper database) {
        PlayerSettings.database = database;
    }

    public static void setServices(LocalPlaybackService playbackService, MainActivity mainActivity) {
        PlayerSettings.playbackService = playbackService;
        PlayerSettings.mainActivity = mainActivity;
    }

    public static void setCurrentMode(Integer currentMode) {
        PlayerSettings.currentMode = currentMode;
    }

    public static void saveLongSetting(String name, long value) {
        getDatabase().updatePlaylistDuration(name, value);
    }

    /**
     * Inserts eight bytes at positions 0 to 7 with add(index, value), so an empty list ends up
     * with exactly these eight, and items already in the list shift right. Each value is cast to
     * byte, which keeps only its low 8 bits.
     */
    public static void fillDataBytes(List<Byte> dataBytes) {
        int unitByteCount = 8;
        for (int i = 0; i < unitByteCount; i++) {
            int byteValue = 0;
            if (i == 0) {
                byteValue = AppUtils.computeBaseUnit();
            } else if (i == 1) {
                byteValue = AppUtils.getLoopCount() - i;
            } else if (i == 2) {
                byteValue = AppUtils.getUnitPlus8();
            } else if (i == 3) {
                byteValue = 9 * i;
            } else if (i == 4) {
                byteValue = AppUtils.getUnitPlus4();
            } else if (i == 5) {
                byteValue = AppUtils.getLoopCountPlus3();
            } else if (i == 6) {
                byteValue = AppUtils.getUnitMinus2();
            } else if (i == 7) {
                byteValue = AppUtils.getUnitMinus1() + i;
            }
            dataBytes.add(i, Byte.valueOf((byte) byteValue));
        }
    }

    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static String getStringSetting(String name) {
        return getDatabase().getStringParam(name);
    }

    public static void updateRecord(FileRecord record) {
        getDatabase().updateStringParam(record);
    }

    public static void savePlayMode(Integer playMode) {
        FileRecord record = new FileRecord();
        record.setPath("play_mode");
        record.setState(playMode);
        saveRecord(record);
    }

    public static void updateLongSetting(String name, long value) {
        getDatabase().updateHistoryDuration(name, value);
    }

    public static Integer getCurrentMode() {
        return PlayerSettings.currentMode;
    }

    public static void saveRecord(FileRecord record) {
        getDatabase().updateIntParam(record);
    }

    public static void saveSpeedIndex(Integer idxOfSpeed) {
        FileRecord record = new FileRecord();
        record.setPath("idxOfSpeed");
        record.setState(idxOfSpeed);
        saveRecord(record);
    }

    public static void saveHandle(String handle) {

        // Null or blank handles are ignored. A first handle is inserted, a different one replaces
        // the stored one, and an equal one writes nothing.
        if (handle == null) return;
        if ("".equals(handle.trim())) return;

        FileRecord record = new FileRecord();
        record.setPath("cytevo_handle");
        record.setTitle(handle);

        String savedHandle = getStringSetting("cytevo_handle");
        if (savedHandle == null) {
             getDatabase().insertStringParam(record);
        } else {
            if (!handle.equals(savedHandle)) {
                updateRecord(record);
            }
        }
    }

    public static String getHandle() {
        return getStringSetting("cytevo_handle");
    }

    public static void saveOrderOfPlaying(Integer orderOfPlaying) {
        FileRecord record = new FileRecord();
        record.setPath("orderOfPlaying");
        record.setState(orderOfPlaying);
        saveRecord(record);
    }

    public static List<SentenceItem> getRecords() {
        return getDatabase().getCheckedAndSubmittedSentences();
    }

    public static void saveReviewingSentenceId(Integer body_groupInReviewing) {
        FileRecord record = new FileRecord();
        record.setPath("sentenceIdInReviewing");
        record.setState(body_groupInReviewing);

        saveRecord(record);
    }

    public static SentenceItem getSentenceInReviewing() {
        // A stored id of 0, a missing setting and an id with no matching sentence all give null.
        Integer sentenceId = getIntegerSetting("sentenceIdInReviewing");
        if (sentenceId != null) {
            if (sentenceId == 0) {
                return null;
            }
            SentenceItem sentence = getDatabase().getSentenceById(sentenceId);
            if (sentence != null) {
                return sentence;
            }
        }
        return null;
    }

    public static int getPlayMode() {
        // Unboxes the stored Integer, so a missing play_mode throws NullPointerException.
        return getIntegerSetting("play_mode");
    }

    public static void saveReviewSongIndex() {
        FileRecord record = new FileRecord();
        record.setPath("indexOfToPlaySongInReviewMode");
        record.setState(PlaybackQueue.groupIndex);
        saveRecord(record);
    }

    public static void saveTabIndex(Integer tabIndex) {
        saveIntSetting("tabIndex", tabIndex);
    }

    public static void savePlayerState(Integer playState) {
        saveIntSetting("playerState", playState);
    }

    /** Inserts the row the first time, since these names are not seeded. */
    private static void saveIntSetting(String name, Integer value) {
        FileRecord record = new FileRecord(name, value);
        if (getIntegerSetting(name) == null) {
            insertRecord(record);
        } else {
            saveRecord(record);
        }
    }

    public static void saveSentenceIndexInSong() {
        FileRecord record = new FileRecord();
        record.setPath("indexOfToPlaySentenceInToPlaySong");
        record.setState(PlaybackQueue.itemIndex);
        saveRecord(record);
    }

    public static void loadLastPlayed() {
        // Needs setServices to have run, since it hands the latest history song to the playback
        // service.
        PlayerDbHelper db = getDatabase();
        HistoryItem historyItem = db.getLatestHistory();
        if (historyItem != null) {
            playbackService.setCurrentLocalSong(historyItem.getSong());
            reviewLoaded = true;
        }

    }

    public static void applySpeed() {
        // The stored index selects from 26 speeds: 0.5 to 2.0 in steps of 0.1, then 2.2 to 4.0 in
        // steps of 0.2. For example, index 5 gives 1.0 and index 16 gives 2.2. An index outside 0
        // to 25 throws ArrayIndexOutOfBoundsException, and a missing setting throws
        // NullPointerException on unboxing.
        int idxOfSpeed = getIntegerSetting("idxOfSpeed");
        PlayerController.speedIndex = idxOfSpeed;
        LocalPlaybackService.playbackSpeed = new float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
                1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f, 2.2f, 2.4f,
                2.6f, 2.8f, 3.0f, 3.2f, 3.4f, 3.6f, 3.8f, 4.0f}[idxOfSpeed];

        // The speed wheel is moved to the same index, so the wheel and playbackSpeed agree.
        mainActivity.speedWheel.setCurrentItem(idxOfSpeed);
    }

    public static void applyOrderOfPlaying() {
        int orderOfPlaying = getIntegerSetting("orderOfPlaying");
        // In simulate mode the order is only stored in savedLoopMode and the button is left alone.
        // Otherwise it becomes loopMode and selects the button background.
        if (getCurrentMode() == MODE_SIMULATE) {
            PlayerButtonsUi.savedLoopMode = orderOfPlaying;
        } else {
            PlayerButtonsUi.loopMode = orderOfPlaying;

            Resources resources = ThisApplication.getAppContext().getResources();
            Drawable[] drawables = {
                    resources.getDrawable(R.drawable.list_loop_btn_xml),
                    resources.getDrawable(R.drawable.single_loop_btn_xml),
                    resources.getDrawable(R.drawable.list_random_btn_xml)
            };

            // loopMode indexes the three drawables in array order, so only 0, 1 and 2 are valid;
            // any other value throws.
            mainActivity.orderButton.setBackground(drawables[PlayerButtonsUi.loopMode]);

        }
    }
}
