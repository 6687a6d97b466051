/*
 * Holds player settings as static state shared across the app, loaded from and written back to
 * PlayerSettings records. The loader methods turn stored 1-based setting indices into step lengths
 * and pause and timer durations. The label getters turn the same indices into display strings from
 * the registered ConfigActivity, and return "" until setActivity has been called. Speed levels
 * round-trip between a comma-separated index string and the speedLevelFlags array. The follow-read
 * and loop-end-adjust counters are saved on every change, and loadCounters restores them.
 */
package com.cytevo.component.config;

import com.cytevo.component.fileChooser.FileRecord;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.ThemeColors;

/**
 * 播放配置类
 * 保存用户在播放器设置页面配置的各项参数：速度等级、跟读次数/上限、循环/变速步长等
 */
public class PlaybackConfig{
    /** 快进步长 */
    public static long fastForwardStep;
    /** 快退步长 */
    public static long rewindStep;
    /** 循环起点调整步长 */
    public static long loopStartTime;
    /** 循环终点调整步长 */
    public static long loopEndTime;
    /** 速度等级标志数组，速度等级激活为1，未激活为0*/
    public static byte[] speedLevelFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** 循环末端停顿时长（设置值 × 500） */
    public static int loopEndPauseMs = 0;
    /** 定时器时长（设置值 × 600000） */
    public static int timerMs;
    /** 循环启用标志 */
    public static boolean loopEnabled = false;

    /** 自动分句设置 */
    public static int autoSplitSentence;



    public static String getSpeedLevels(){
        return PlayerSettings.getStringSetting("speedLevels");
    };

    private static ConfigActivity activity;
    /**
     * The activity supplies the arrays that the label getters index into; it stays referenced
     * statically until it is replaced.
     */
    public static void setActivity(ConfigActivity configActivity){
        activity = configActivity;
    }
    public static String getSeekStepLabel(String key){
        if(activity== null) return "";
            // The stored setting is 1-based, so setting 1 picks element 0 of the speed step
            // values.
            return activity.getSpeedStepValues()[PlayerSettings.getIntegerSetting(key)-1];
    }
    public static void loadSpeedLevelFlags(){
        // The stored string lists flag indices, so "2,5" sets speedLevelFlags[2] and
        // speedLevelFlags[5] to 1; this only sets entries, so flags that are already set stay set.
        String[] levels = getSpeedLevels().split(",");
        for(int i=0; i<levels.length; i++){
            speedLevelFlags[Integer.valueOf(levels[i])] = 1;
        }
    }
    public static String getLoopStepLabel(String key){
        if(activity== null) return "";
        return activity.getLoopStepValues()[PlayerSettings.getIntegerSetting(key)-1];
    }

    public static String getLoopEndPauseLabel(String key){
        if(activity== null) return "";
        String[] pauses = activity.getPauseValues();
        int value = PlayerSettings.getIntegerSetting(key);
        // Besides returning the label, this refreshes loopEndPauseMs; setting 3 gives 1500.
        loopEndPauseMs = value*500;
        // Unlike the other label getters, the stored value indexes the pause array directly,
        // without subtracting 1.
        return pauses[value];
    };
    public static void loadLoopSteps(){
        int loopStartStep = PlayerSettings.getIntegerSetting("loopstartstep")-1;
        // Steps up to index 8 grow by 100000 each and later ones by 1000000. Setting 3 gives step
        // 2 and 300000, setting 10 gives step 9 and 1000000, and setting 12 gives step 11 and
        // 3000000; the L suffix keeps the arithmetic in long.
        loopStartTime = loopStartStep<=8 ? 100000L * (loopStartStep+1) : 100000L * (loopStartStep - 8) * 10;
        int loopEndStep = PlayerSettings.getIntegerSetting("loopendstep")-1;
        loopEndTime = loopEndStep<=8 ? 100000L * (loopEndStep+1) : 100000L * (loopEndStep - 8) * 10;
    }
    public static String getTimerLabel(String key){
        if(activity== null) return "";
        String[] timers = activity.getTimerValues();
        int value = PlayerSettings.getIntegerSetting(key);
        // Setting 2 yields 1200000 ms and the label timers[1].
        timerMs = 600000*value;
        return timers[value-1];
    }
    public static void loadSeekSteps(){
        // The stored setting is 1-based and becomes a 0-based step here.
        fastForwardStep = (PlayerSettings.getIntegerSetting("ffStep") - 1);
        // The first ten steps add 500000 each and later ones add 1000000. Setting 4 gives 2000000,
        // setting 10 gives 5000000, and setting 12 gives step 11 and 5000000 + 2000000 = 7000000.
        fastForwardStep = fastForwardStep <= 9 ? 500000 * (fastForwardStep + 1) :
                500000 * 10 + 1000000 * (fastForwardStep - 9);

        // Rewind uses the same mapping, read from rwStep.
        rewindStep = (PlayerSettings.getIntegerSetting("rwStep") - 1);
        rewindStep = rewindStep <= 9 ? 500000 * (rewindStep + 1) :
                500000 * 10 + 1000000 * (rewindStep - 9);
    }

    public static void loadLoopEndPause(){
        // Uses the same factor of 500 as getLoopEndPauseLabel, but needs no registered activity.
        loopEndPauseMs = PlayerSettings.getIntegerSetting("loopEndPauseDur")*500;
    }

    public static void loadAutoSplitSentence(){
        autoSplitSentence = PlayerSettings.getIntegerSetting("autoSplitSentence");
    }

    public static void loadCounters(){

        // Restores the counts and limits from the keys that resetCounters and the advance methods
        // write.
        followReadCount = PlayerSettings.getIntegerSetting("followReadTimes");
        loopEndAdjustCount = PlayerSettings.getIntegerSetting("loopEndAdjustTimes");
        followReadLimit = PlayerSettings.getIntegerSetting("limitFollowReadTimes");
        loopEndAdjustLimit = PlayerSettings.getIntegerSetting("limitLoopEndAdjustTimes");
    }
    /**
     * Sets the counts to 0 and the limits to 210 and 270, then saves each one as a record whose
     * path is the setting key and whose state is the value; loadCounters reads these same keys.
     */
    public static void resetCounters(){
        followReadCount = 0;
        loopEndAdjustCount = 0;
        followReadLimit = 210;
        loopEndAdjustLimit = 270;
        FileRecord limfr;
        FileRecord fr;

        limfr = new FileRecord();
        limfr.setPath("limitFollowReadTimes");
        limfr.setState(followReadLimit);
        PlayerSettings.saveRecord(limfr);

        limfr = new FileRecord();
        limfr.setPath("limitLoopEndAdjustTimes");
        limfr.setState(loopEndAdjustLimit);
        PlayerSettings.saveRecord(limfr);

        fr = new FileRecord();
        fr.setPath("followReadTimes");
        fr.setState(followReadCount);
        PlayerSettings.saveRecord(fr);

        fr = new FileRecord();
        fr.setPath("loopEndAdjustTimes");
        fr.setState(loopEndAdjustCount);
        PlayerSettings.saveRecord(fr);
    }

    /**
     * Returns true once the limit is reached, without counting further; otherwise it increments,
     * saves and returns false. With limit 210 and count 209, one call raises the count to 210 and
     * returns false, and the next call returns true.
     */
    public static boolean advanceFollowRead() {
        if(followReadCount >= followReadLimit) {
            return true;
        }

        followReadCount += 1;
        FileRecord fr;
        fr = new FileRecord();
        fr.setPath("followReadTimes");
        fr.setState(followReadCount);
        PlayerSettings.saveRecord(fr);

        return false;

    }
    /**
     * Same pattern as advanceFollowRead, applied to the loop-end adjustment counter and its own
     * key.
     */
    public static boolean advanceLoopEndAdjust() {
        if(loopEndAdjustCount >= loopEndAdjustLimit) {
            return true;
        }

        loopEndAdjustCount += 1;
        FileRecord fr;
        fr = new FileRecord();
        fr.setPath("loopEndAdjustTimes");
        fr.setState(loopEndAdjustCount);
        PlayerSettings.saveRecord(fr);

        return false;
    }
    public static String getSpeedLevelNames(){
        // Index i of speedLevelFlags picks the display text stepTexts[i], so that array needs an
        // entry for every index that can be flagged.
        String[] stepTexts = ThemeColors.speedStepTexts;
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<PlaybackConfig.speedLevelFlags.length; i++){
            if(PlaybackConfig.speedLevelFlags[i] == 1){
                builder.append(stepTexts[i]).append(",");
            }
        }
        // Drops the trailing comma, so "A,B," becomes "A,B".
        return builder.substring(0, builder.length()-1);
    }
    /**
     * Inverse of loadSpeedLevelFlags: flags set at 2 and 5 produce "2,5", which is stored as the
     * record's title under "speedLevels" through updateRecord, where getSpeedLevels reads it back.
     */
    public static void saveSpeedLevels(){
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<PlaybackConfig.speedLevelFlags.length; i++){
            if(PlaybackConfig.speedLevelFlags[i] == 1){
                builder.append(i).append(",");
            }
        }
        FileRecord record = new FileRecord();
        record.setPath("speedLevels");
        record.setTitle(builder.substring(0, builder.length()-1));
        PlayerSettings.updateRecord(record);

    }
    /** 跟读次数上限（默认100） */
    public static int followReadLimit = 100;
    /** 循环结尾微调次数上限（默认100） */
    public static int loopEndAdjustLimit = 100;
    /** 当前跟读计数 */
    public static int followReadCount;
    /** 当前循环结尾微调计数 */
    public static int loopEndAdjustCount;
}
