/*
 * Plays a song one lyric line at a time. The loop start and end are the startTime and endTime of a
 * line from LrcParser.getLines(), multiplied by 1000 into player positions. startPlaybackImpl acts
 * only when PlaybackConfig.autoSplitSentence is 1, and then hands off to findPrevSpeedIndex. That
 * method resumes a paused player, builds a new one, or moves the loop to
 * LocalPlaybackService.currentIndex. findSegmentIndex maps the saved last play position onto a
 * line index. The progress listener posts message 15 for every report and stops the player at
 * getDuration(). The state lives in LocalPlaybackService statics and in LrcParser.firstLineIndex.
 */
package com.cytevo.soundtest;

import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.dalnovex.visualizer.VisualizerView;
import com.cytevo.component.config.PlaybackConfig;
import com.cytevo.soundtest.customview.LrcParser;
import com.cytevo.soundtest.util.AppUtils;
import com.cytevo.soundtest.util.AudioRecorder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays a track line by line, using the start and end times of the lyric lines
 */
public class SegmentPlayer extends PlayerController {

    /**
     * Listener for receiving {@link com.smp.soundtouchandroid.SoundStreamAudioPlayer} audio processing events
     */
    private com.smp.soundtouchandroid.OnProgressChangedListener segmentListener = new com.smp.soundtouchandroid.OnProgressChangedListener() {
        @Override
        public void onExceptionThrown(String message) {
        }

        @Override
        public void onTrackEnd(int track) {

        }

        @Override
        public void onProgressChanged(int track, double fraction, long positionUs) {
            WordsFragment.setPlaybackPosition(positionUs);
            // in states 201 and 1004 the end position stays as it is
            if (LocalPlaybackService.playState != 201 && LocalPlaybackService.playState != 1004) {
                // When lines drive the loop (autoSplitSentence is 1 and a first line exists),
                // endPosition keeps the line end set in findPrevSpeedIndex instead of following
                // the reports.
                if (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex < 0) {
                    LocalPlaybackService.endPosition = positionUs;
                }

                // Reaching the value of getDuration() ends playback; this check is skipped in states 201 and
                // 1004.
                if (positionUs >= soundTouch.getDuration()) {
                    // There is no return after applyLooping, so the progress message below is
                    // still posted for this final report.
                    applyLooping(true);
                }
            }

            /**
             * Compute playback progress
             */
            progress.setTrackIndex(track);   // current index of playback file
            progress.setFraction(fraction);
            progress.setPosition(positionUs);   // current time in the song
            // Updated on every report, loop states included.
            LocalPlaybackService.lastSeekTime = positionUs;//设定上次Seek的时间

            // update progress with incoming information
            Message.obtain(handler, 15, progress).sendToTarget();
        }
    };

    /**
     * All arguments go to PlayerController unchanged.
     */
    public SegmentPlayer(int accent, LocalPlaybackService localPlaybackService,
                         float speed, float pitch, Handler handler, ThreadPoolExecutor executor) {
        super(accent, localPlaybackService, speed, pitch, handler, executor);
    }

    /**
     * Starts or resumes playback at the lyric line given by the current index or the last play position
     */
    private void findPrevSpeedIndex() {

        // When PlayerSettings.reviewLoaded is true, a paused player is not resumed but goes
        // through the rebuild or line paths below.
        if (LocalPlaybackService.playState == 1001 && !PlayerSettings.reviewLoaded && soundTouch != null) {
            if (getSeekPosition() >= 0) {
                soundTouch.seekTo(getSeekPosition(), true);
            }
            soundTouch.start();
            LocalPlaybackService.playState = 1002;
            LocalPlaybackService.playbackState = 3;
            return;
        }
        // Captured before any branch. At the end it makes currentIndex default to the first lyric
        // line when lyrics exist.
        boolean resume = LrcParser.firstLineIndex > -1;
        if (LocalPlaybackService.playState != 19
                && LocalPlaybackService.playState != 20) {

            try {
                // A new player is built only for a first start (currentIndex -1). With a valid
                // index, the existing player is reused to move to another line.
                if (LocalPlaybackService.currentIndex == -1 || LocalPlaybackService.playState == 20) {
                    soundTouch = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0, LocalPlaybackService.currentLocalSong.getPath(), speed, 0.0F);
                    soundTouch.setOnProgressChangedListener(segmentListener);
                    soundTouch.setOnCompletionListener(loopEndPause);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Message.obtain(handler,
                        163,
                        Html.fromHtml("<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part1)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getTitle() + "</font>"
                                + "<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part2)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getPath() + "</font>"
                                + "<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part3)
                                + "</font>")
                ).sendToTarget();
                return;
            }

            if (PlaybackConfig.autoSplitSentence == 1 && LrcParser.firstLineIndex > -1) {
                List<Map<String, Object>> lines = LrcParser.getLines();
                if (soundTouch != null && LocalPlaybackService.currentIndex == -1) {
                    // Overwrites the last line's endTime from getDuration(), divided into lyric time units
                    // and moved 500 earlier; getDuration() = 180,000,000 gives 179,500.
                    lines.get(lines.size() - 1).put("endTime", (int) (soundTouch.getDuration() / 1000 - 500));
                    // The setting is scaled into player positions and divided back for the lookup.
                    // A setting of 65,000 becomes 65,000,000, and findSegmentIndex searches for
                    // 65,000.
                    long lastPlayPosition = Long.valueOf(PlayerSettings.getIntegerSetting("thelastplayposition").intValue()) * 1000L;
                    if (lastPlayPosition > 0) {
                        int index = findSegmentIndex(lastPlayPosition / 1000);
                        // Line times are scaled by 1000, so a startTime of 64,200 gives a loop
                        // start of 64,200,000.
                        LocalPlaybackService.currentPosition = (int) lines.get(index).get("startTime") * 1000L;
                        LocalPlaybackService.endPosition = (int) lines.get(index).get("endTime") * 1000L;
                        soundTouch.seekTo(LocalPlaybackService.currentPosition);
                        soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                        soundTouch.setLoopEnd(LocalPlaybackService.endPosition);

                        scheduledTask = executor.submit(soundTouch);
                        soundTouch.start();
                        LocalPlaybackService.playState = 1002;
                        LocalPlaybackService.playbackState = 3;
                        LocalPlaybackService.currentIndex = index;
                        // This path sets currentIndex itself and returns before the common tail.
                        handler.sendEmptyMessage(10);
                        return;
                    } else {
                        // With no saved position, playback loops the first lyric line.
                        // currentIndex stays -1 here, and the tail then sets it to firstLineIndex
                        // and posts message 10.
                        LocalPlaybackService.currentPosition = (int) lines.get(LrcParser.firstLineIndex).get("startTime") * 1000L;
                        LocalPlaybackService.endPosition = (int) lines.get(LrcParser.firstLineIndex).get("endTime") * 1000L;
                        soundTouch.seekTo(LocalPlaybackService.currentPosition);
                        soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                        soundTouch.setLoopEnd(LocalPlaybackService.endPosition);

                        scheduledTask = executor.submit(soundTouch);
                        soundTouch.start();
                    }
                } else if (soundTouch != null) {
                    // An index past the end is clamped to the last line: with 12 lines, index 15
                    // becomes 11.
                    if (LocalPlaybackService.currentIndex > lines.size() - 1) {
                        LocalPlaybackService.currentIndex = lines.size() - 1;
                    }
                    long startTime = (int) lines.get(LocalPlaybackService.currentIndex).get("startTime") * 1000L;
                    long endTime = (int) lines.get(LocalPlaybackService.currentIndex).get("endTime") * 1000L;
                    soundTouch.seekTo(startTime);
                    // The order of the two setters depends on direction. Moving forward (new start
                    // at or past the old end) sets the end first; moving back sets the start
                    // first. For lines whose startTime is below their endTime, neither step sets
                    // the start past the current end.
                    if (startTime >= LocalPlaybackService.endPosition) {
                        LocalPlaybackService.endPosition = endTime;
                        soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
                        LocalPlaybackService.currentPosition = startTime;
                        soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                    } else {
                        LocalPlaybackService.currentPosition = startTime;
                        soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                        LocalPlaybackService.endPosition = endTime;
                        soundTouch.setLoopEnd(LocalPlaybackService.endPosition);
                    }

                    // A paused player only has its loop moved and is not restarted.
                    if (soundTouch.isPlaying()) {
                        soundTouch.start();
                    }
                }
            } else if (LocalPlaybackService.currentIndex == -1) {
                // A song without lyric lines plays whole on the player built above.
                scheduledTask = executor.submit(soundTouch);
                soundTouch.start();
            }
        } else {
            // States 19 and 20 always rebuild the player.
            try {
                soundTouch = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0, LocalPlaybackService.currentLocalSong.getPath(), speed, 0.0F);
                soundTouch.setOnProgressChangedListener(segmentListener);
                soundTouch.setOnCompletionListener(loopEndPause);
            } catch (IOException e) {
                e.printStackTrace();
                Message.obtain(handler,
                        163,
                        Html.fromHtml("<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part1)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getTitle() + "</font>"
                                + "<font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part2)
                                + "</font><font color='#ffffff'>" + LocalPlaybackService.currentLocalSong.getPath()
                                + "</font><font color='red'>" + ThisApplication.getAppContext().getString(R.string.dialog_file_not_exist_part3)
                                + "</font>")
                ).sendToTarget();
                return;
            }
            long lastPlayPosition = Long.valueOf(PlayerSettings.getIntegerSetting("thelastplayposition").intValue()) * 1000L;
            // The saved position is used only on a first start of a song with lyrics. Otherwise
            // the loop is restored from currentPosition and endPosition as they stand.
            if (lastPlayPosition > 0 && LocalPlaybackService.currentIndex == -1 && LrcParser.firstLineIndex > -1) {
                List<Map<String, Object>> lines = LrcParser.getLines();
                if (soundTouch != null) {
                    // Same duration-based overwrite of the last line's endTime as on the
                    // first-start path above.
                    lines.get(lines.size() - 1).put("endTime", (int) (soundTouch.getDuration() / 1000 - 500));
                    int index = findSegmentIndex(lastPlayPosition / 1000);
                    LocalPlaybackService.currentPosition = (int) lines.get(index).get("startTime") * 1000L;
                    LocalPlaybackService.endPosition = (int) lines.get(index).get("endTime") * 1000L;
                    soundTouch.seekTo(LocalPlaybackService.currentPosition);
                    soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                    soundTouch.setLoopEnd(LocalPlaybackService.endPosition);

                    scheduledTask = executor.submit(soundTouch);
                    soundTouch.start();
                    handler.sendEmptyMessage(10);
                    LocalPlaybackService.currentIndex = index;
                }
            } else {
                soundTouch.seekTo(LocalPlaybackService.currentPosition);
                soundTouch.setLoopStart(LocalPlaybackService.currentPosition);
                soundTouch.setLoopEnd(LocalPlaybackService.endPosition);

                scheduledTask = executor.submit(soundTouch);
                soundTouch.start();
                handler.sendEmptyMessage(10);
            }
        }
        // The line-change path also ends here, whether or not start() ran.
        LocalPlaybackService.playState = 1002;
        LocalPlaybackService.playbackState = 3;
        if (resume) {
            // Only an index still at -1 is replaced, so a line chosen earlier is kept.
            if (LocalPlaybackService.currentIndex == -1) {
                LocalPlaybackService.currentIndex = LrcParser.firstLineIndex;
                handler.sendEmptyMessage(10);
            }
        }
    }

    @Override
    public void startPlaybackImpl() {
        // With any other autoSplitSentence value, starting playback does nothing.
        if (PlaybackConfig.autoSplitSentence == 1) {
            findPrevSpeedIndex();
        }
    }

    /**
     * Stop currently played sound
     *
     * @param notifyServiceStopped - Should the service be notified that playback has been stopped
     */
    @Override
    public void applyLooping(boolean notifyServiceStopped) {
        // quit if already shut down
        if (LocalPlaybackService.playState == 0)
            return;

        // release player and the encapsulated AudioTrack
        if (soundTouch != null && !soundTouch.isFinished()) {
            // A player that has already finished is neither stopped nor nulled.
            soundTouch.stop();                 // stop current playback
            soundTouch = null;
        }
        // The recorder, lyric scrolling and visualizer are shut down even when no player exists.
        AudioRecorder.stop();
        WordsFragment.scrolling = false;
        VisualizerView.running = false;
        // Pauses briefly after clearing VisualizerView.running and before the visualizer is
        // released and cleared.
        sleepMillis(10);
        service.visualizerView.release();
        service.visualizerView.clear();

        // notify client app of playback stopped
        if (notifyServiceStopped)
            handler.sendEmptyMessage(16);
    }

    /**
     * 二分法查找当前time在mapstarttimes中的第几个歌词的索引
     */
    protected int findSegmentIndex(long time) {
        // Returns the index of the last line whose startTime is at or below time, 0 when time is
        // below every start, and 0 for an empty list. With startTimes 0, 10, 20, 30, 40 and time
        // 25, it probes 20 and then 30, and returns 2.
        List<Map<String, Object>> lines = LrcParser.getLines();
        int size = lines.size();
        int left = 0;
        int mid = 0;
        /**
         * 调整left和range 二分法查找当前时间在mapstarttimes的第几个歌词index
         * */
        while (true) {
            // left is the lowest candidate and size is one past the highest, so range counts the
            // lines still in play.
            int range = size - left;
            if (range == 1) {
                return left;
            }
            if (range == 0) {
                return left;
            }
            // After left moves, the next probe is halfway up from left; after size moves, it is
            // halfway down from size.
            if (left == mid) {
                mid += range >> 1;
            } else if (size == mid) {
                mid -= range >> 1;
            }
            long startTime = (int) lines.get(mid).get("startTime");
            // A start before time keeps mid as a candidate, and a start after time excludes it.
            if (startTime < time) {
                left = mid;
                continue;
            } else if (startTime > time) {
                size = mid;
                continue;
            } else if (startTime == time) {
                return mid;
            }
        }
    }

    /**
     * Set the volume
     *
     * @param muted - Turn audio on and off
     */
    @Override
    public void setMuted(boolean muted) {
        // With no player, setMuted does nothing.
        if (soundTouch != null) {
            soundTouch.setMuted(muted);
        }
    }

    /**
     * Pause playback
     */
    @Override
    public void pause() {
        // In state 1002, an exception is swallowed; if pause() throws, the states stay unchanged.
        if (LocalPlaybackService.playState == 1002) {
            try {
                if (!soundTouch.isFinished()) {
                    soundTouch.pause();    // pause player
                    LocalPlaybackService.playState = 1001;
                    LocalPlaybackService.playbackState = 2;
                }
            } catch (Exception e) {
            }
            return;
        }
        // States 1001 and 1004 both end paused in 1001 with playbackState 2. Other states are left
        // alone.
        if (LocalPlaybackService.playState == 1001) {
            if (soundTouch != null) {
                soundTouch.pause();
                LocalPlaybackService.playState = 1001;
                LocalPlaybackService.playbackState = 2;
            }
        } else if (LocalPlaybackService.playState == 1004) {
            if (soundTouch == null) {
                return;
            }
            soundTouch.pause();
            LocalPlaybackService.playState = 1001;
            LocalPlaybackService.playbackState = 2;
        }
    }

    @Override
    protected void playImpl() {
    }

    @Override
    public void releaseImpl() {
        return;
    }

    @Override
    public com.smp.soundtouchandroid.SoundStreamAudioPlayer getSoundTouchPlayer() {
        // Returns null after applyLooping has stopped an unfinished player.
        return soundTouch;
    }

    /**
     * Seek completion needs no handling here, because line changes go through startPlaybackImpl.
     */
    public void onSeekDone() {
        return;
    }
}
