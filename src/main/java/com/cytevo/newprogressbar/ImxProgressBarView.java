/*
 * Draws a playback progress bar as an Android View: a base track, a played portion, a loop band
 * with start and end pointers, a play dot, a loop-start flag and time labels. The user can drag
 * the dot or either pointer. Callers push state through setPlaybackProgressParam or
 * setNormalPlayProgress, which turn times into x positions, choose currentStatus, fill the
 * coordinate fields through computeNormalLayout or computeRepeatLayout and invalidate. onDraw
 * paints what the current state calls for and registers each drawn marker in the components array
 * under a fixed key, which the touch code hit-tests. onTouchEvent moves the grabbed marker, and
 * seekToTouchPosition turns its centre back into a time reported to the ProgressTracker.
 */
package com.cytevo.newprogressbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cytevo.component.config.PlaybackConfig;
import com.cytevo.newprogressbar.item.DrawableMarker;
import com.cytevo.newprogressbar.item.DrawableRange;
import com.cytevo.newprogressbar.item.DrawableSegment;
import com.cytevo.newprogressbar.item.FlaggedDrawableMarker;
import com.cytevo.newprogressbar.item.FlaggedRangeMarker;
import com.cytevo.newprogressbar.item.FlaggedSegment;
import com.cytevo.newprogressbar.item.Marker;
import com.cytevo.newprogressbar.item.RangeMarker;
import com.cytevo.newprogressbar.item.TimeTextMetrics;
import com.cytevo.newprogressbar.item.TouchPoint;
import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.customview.LrcParser;

/**
 * 自定义复合型进度条
 *
 */
public class ImxProgressBarView extends View {

    /**
     * 播放状态
     */
    public enum PlayState {
        /**
         * Each state carries an int code. setPlaybackProgressParam compares the status it receives
         * against the PAUSED, REPEATPLAYING and REPEATPAUSED codes, and the literals 1002 and 201
         * checked in onTouchEvent equal the PLAYING and REPEATPLAYING codes.
         */
        PREPARED(-1), // 准备好
        PLAYING(1002), // 正在播放
        CHANGEPROGRESS(-2), // 更改进度
        PAUSED(1001), // 暂停
        STOPPED(0), // 停止
        REPEATPLAYING(201), // 正在循环播放
        REPEATPAUSED(1004), // 循环暂停
        CHANGEREPEATRANGE(-3), // 改变循环区间和起始点
        COMPARE(19), // 对比
        WAITINGSPEAK(-4), // 等待跟读
        RECORDING(20), // 正在录音
        SPEAKOVER(-6);// 跟读结束

        private int code;

        private PlayState(int _code) {
            code = _code;
        }
    }

    /**
     * 当前播放状态
     * 不同的播放状态会有不同的回应行为
     */
    public PlayState currentStatus;

    /**
     * onDraw switches on this value; states other than CHANGEPROGRESS, PAUSED, PLAYING, STOPPED
     * and REPEATPLAYING draw nothing at all.
     */
    public PlayState getCurrentStatus() {
        return this.currentStatus;
    }

    /**
     * Only records the state and does not invalidate, so it shows on the next redraw; the progress
     * setters overwrite it whenever they run.
     */
    public void setCurrentStatus(PlayState _playState) {
        this.currentStatus = _playState;
    }

    /**
     * Equals the duration passed to setPlaybackProgressParam times 1000. Every time-to-pixel
     * conversion and every seek clamp uses this scale, and formatTime divides by 1000 twice to
     * reach seconds.
     */
    private long durationMs;
    /**
     * Position last passed to setPlaybackProgressParam, shown at the bar's left end through
     * formatTime.
     */
    private long playedPosition;
    /**
     * Loop bounds on the same scale as durationMs; seekToTouchPosition updates them during pointer
     * drags and setPlaybackProgressParam overwrites them from the caller.
     */
    private long loopStart;
    private long loopEnd;

    /**
     * Receives recordStart, recordEnd or recordSeek from seekToTouchPosition; while it is null,
     * drags still move markers but nothing is reported.
     */
    private ProgressTracker changedPositionListener;

    public ProgressTracker getChangedPositionListener() {
        return changedPositionListener;
    }

    public void setChangedPositionListener(ProgressTracker changedPositionListener) {
        this.changedPositionListener = changedPositionListener;
    }

    /**
     * Markers from the last draw under fixed keys: 0 play dot, 1 start pointer, 2 end pointer, 3
     * played bar, 4 loop band, 5 track. append on an existing key replaces the entry, so each key
     * holds at most one marker.
     */
    private SparseArray<Marker> components = new SparseArray<Marker>();
    /**
     * Key of the marker grabbed on ACTION_DOWN, or -1 when the touch did not land on the dot or a
     * pointer.
     */
    private int activeIndex = -1;
    /**
     * the X pos of start of the bar
     */
    private int leftX;
    /**
     * the Y pos of the center of the bar
     */
    private int centerY;
    /**
     * the X pos of end of the bar
     */
    private int rightX;
    /**
     * rightX minus leftX; the pixel length that loop and play times are scaled onto.
     */
    private int trackWidth;
    /**
     * Rectangle of the base track, centred vertically on centerY; both layout methods fill it the
     * same way.
     */
    private int barLeft;
    private int barTop;
    private int barRight;
    private int barBottom;
    /**
     * Start pointer rectangle for repeat layout; it sits below the bar with its right edge on the
     * loop start x.
     */
    private int startPointerLeft;
    private int startPointerTop;
    private int startPointerRight;
    private int startPointerBottom;
    /**
     * End pointer rectangle for repeat layout; it sits below the bar with its left edge on the
     * loop end x.
     */
    private int endPointerLeft;
    private int endPointerTop;
    private int endPointerRight;
    private int endPointerBottom;
    /**
     * Played portion, from leftX to the play dot's centre in normal layout, or to leftX plus the
     * played bar's stored width in repeat layout.
     */
    private int playedLeft;
    private int playedTop;
    private int playedRight;
    private int playedBottom;
    /**
     * Loop band between the start pointer's right edge and the end pointer's left edge.
     */
    private int repeatLeft;
    private int repeatTop;
    private int repeatRight;
    private int repeatBottom;
    /**
     * Loop-start flag rectangle used in normal layout, centred on the x of loopStart.
     */
    private int startPointerPosLeft;
    private int startPointerPosTop;
    private int startPointerPosRight;
    private int startPointerPosBottom;
    /**
     * Label box above the loop-start flag; timeLineY is its bottom edge and timeLineTop its top.
     */
    private int timeLabelLeft;
    private int timeLineTop;
    private int timeLabelRight;
    private int timeLineY;
    /**
     * Label box for the loop end, stacked directly on top of the start label's box.
     */
    private int endLabelLeft;
    private int endLabelTop;
    private int endLabelRight;
    private int endLineY;
    /**
     * Label box for the loop start, centred on the start pointer's right edge.
     */
    private int startLabelLeft;
    private int startLabelTop;
    private int startLabelRight;
    private int startLabelBottom;
    /**
     * Anchors for the played and total time texts, one fontSize outside each bar end and one
     * fontSize below centerY.
     */
    private int leftTimeX;
    private int leftTimeY;
    private int rightTimeX;
    private int rightTimeY;
    /**
     * Play dot rectangle, its left edge taken from the dot marker's bounds and centred vertically
     * on centerY.
     */
    private int playPosLeft;
    private int playPosTop;
    private int playPosRight;
    private int playPosBottom;

    /**
     * Each array holds four line segments for Canvas.drawLines as x0, y0, x1, y1 groups: the top
     * edge, bottom edge, left side and right side of a label box.
     */
    private float[] timeLines = new float[16];
    private float[] endLines = new float[16];
    private float[] startLines = new float[16];

    /**
     * The progress setters store the dot's pixel offset from leftX here; a play-dot drag instead
     * stores the touched fraction of the track times getDuration().
     */
    private int normalPlayProgress;
    /**
     * repeatPlayProgress and playSpeakProgress are only stored and returned here.
     */
    private int repeatPlayProgress;
    private int playSpeakProgress;
    /**
     * Separate from durationMs; used only by setNormalPlayProgress and the play-dot drag, and
     * stays 0 until setDuration is called.
     */
    private int duration;

    /**
     * Marker being dragged; set only for keys 0, 1 and 2 and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private Marker currentComponent;

    /**
     * Touch code tells markers apart by type: the start pointer is the FlaggedRangeMarker, the end
     * pointer the FlaggedDrawableMarker and the play dot the FlaggedSegment.
     */
    private DrawableMarker track;
    private DrawableRange playedTrack;
    private RangeMarker repeatTrack;
    private FlaggedRangeMarker startPointer;
    private FlaggedDrawableMarker endPointer;
    private FlaggedSegment playDot;
    private DrawableSegment loopFlag;
    private TimeTextMetrics startLabel;
    private TimeTextMetrics endLabel;
    private TimeTextMetrics timeLabel;
    /**
     * Created in onLayout, not in the constructors; onDraw changes its text size, colour and
     * stroke width, and those settings carry over between draws.
     */
    private Paint paint;

    /**
     * Both are read from dimension resources in onLayout.
     */
    private int fontSize;
    private int smallFontSize;
    /**
     * Becomes true once the finger has moved more than touchSlop pixels horizontally from the down
     * point; reset on up or cancel.
     */
    private boolean dragging;
    private int touchSlop;
    /**
     * Down point of the current gesture; its x follows the finger once a drag is moving a marker.
     */
    private TouchPoint touchStart;

    /**
     * All three constructors call initComponents, so the markers, touch slop and STOPPED state
     * exist however the view is created.
     */
    public ImxProgressBarView(Context context) {
        super(context);
        initComponents(getContext());
    }

    public ImxProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(getContext());
    }

    public ImxProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents(getContext());
    }

    /**
     * measureWidth(计算本控件宽度大小)
     */
    private int measureWidth(int measureSpec) {
        // EXACTLY takes the given size. Any other mode uses the current width, which is 0 before
        // the first layout, and AT_MOST caps it at the offered size.
        int measuredWidth = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int chooseSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            measuredWidth = chooseSize;
        } else {
            measuredWidth = getWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, chooseSize);
            }
        }
        return measuredWidth;
    }

    /**
     * Builds every marker from its drawable resource and dimension sizes. The track starts with
     * getWidth(), which is 0 when called from a constructor, and onDraw later sets its real width
     * from the drawn bounds. The played bar and loop band likewise start with width 0.
     */
    private void initComponents(Context baseContext) {
        Resources resources = baseContext.getResources();

        track = new DrawableMarker(R.drawable.bar, getWidth(),
                resources.getDimensionPixelSize(R.dimen.bar_height),
                resources.getDrawable(R.drawable.bar));

        playedTrack = new DrawableRange(R.drawable.playedbar, 0,
                resources.getDimensionPixelSize(R.dimen.playedbar_height),
                resources.getDrawable(R.drawable.playedbar));

        repeatTrack = new RangeMarker(R.drawable.repeatbar, 0,
                resources.getDimensionPixelSize(R.dimen.repeatbar_height),
                resources.getDrawable(R.drawable.repeatbar));

        startPointer = new FlaggedRangeMarker(R.drawable.startpointer,
                resources.getDimensionPixelSize(R.dimen.startpointer_width),
                resources.getDimensionPixelSize(R.dimen.startpointer_height),
                resources.getDrawable(R.drawable.startpointer));

        endPointer = new FlaggedDrawableMarker(R.drawable.endpointer,
                resources.getDimensionPixelSize(R.dimen.endpointer_width),
                resources.getDimensionPixelSize(R.dimen.endpointer_height),
                resources.getDrawable(R.drawable.endpointer));

        playDot = new FlaggedSegment(R.drawable.playdot,
                resources.getDimensionPixelSize(R.dimen.playdot_width),
                resources.getDimensionPixelSize(R.dimen.playdot_height),
                resources.getDrawable(R.drawable.playdot));

        loopFlag = new DrawableSegment(R.drawable.loopstartflag,
                resources.getDimensionPixelSize(R.dimen.loopstartflag_width),
                resources.getDimensionPixelSize(R.dimen.loopstartflag_height),
                resources.getDrawable(R.drawable.loopstartflag));

        startLabel = new TimeTextMetrics();
        endLabel = new TimeTextMetrics();
        timeLabel = new TimeTextMetrics();

        // 确保 onDraw 会被调用
        setWillNotDraw(false);
        // Minimum finger travel before a move counts as a drag in onTouchEvent.
        touchSlop = ViewConfiguration.get(baseContext).getScaledTouchSlop();
        // Starting in STOPPED matters because the STOPPED branch of onDraw never uses paint, which
        // stays null until onLayout runs.
        currentStatus = PlayState.STOPPED;
    }

    /**
     * measureHeight(计算本控件高度大小)
     */
    private int measureHeight(int measureSpec) {
        // A non-EXACTLY height stacks the end pointer's height above centerY and the start
        // pointer's height below it, plus padding; AT_MOST caps the sum.
        int measuredHeight = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int chooseSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            measuredHeight = chooseSize;
        } else {
            // 内容高度由两个滑块的高度加上上下的padding决定
            measuredHeight = endPointer.getHeight() + startPointer.getHeight() + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, chooseSize);
            }
        }
        return measuredHeight;
    }

    /**
     * Scans keys 0 to 5 in order and returns the first flagged marker whose bounds contain the
     * point. The play dot at key 0 therefore wins over the pointers when they overlap. Returns -1
     * for a null point, an empty array or no hit.
     */
    private int findTouchedComponent(TouchPoint touch) {
        if (touch == null) {
            return -1;
        }

        if (components.size() == 0) {
            return -1;
        }

        for (int index = 0; index <= 5; index++) {
            if (components.get(index) != null) {
                if (components.get(index).isFlagged()) {
                    // Be aware that getBounds must return the actual layout,
                    // not the preferred size
                    if (components.get(index).getBounds().contains(touch.getX(), touch.getY())) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * formatTime(将long型时间格式化)
     */
    private String formatTime(long msec) {
        // Divides the input by 1000 twice to get whole seconds, then prints minutes, a colon and
        // zero-padded seconds; both branches of the 600000 test append that same form. Example:
        // 180000000 becomes 180 seconds and prints 3:00, and 75000000 prints 1:15.
        StringBuffer timeString = new StringBuffer();
        long totalSeconds = msec / 1000;
        totalSeconds = totalSeconds / 1000;
        long minute = totalSeconds / 60;
        int seconds = (int) (totalSeconds % 60);

        if (msec >= 600000) {
            timeString.append(minute).append(":");
            if (seconds < 10) {
                timeString.append("0").append(seconds).toString();
            } else {
                timeString.append(seconds).toString();
            }
        } else {
            timeString.append(minute).append(":");
            if (seconds < 10) {
                timeString.append("0").append(seconds).toString();
            } else {
                timeString.append(seconds).toString();
            }
        }
        return timeString.toString();
    }

    /**
     * Fills coordinates for playing or paused outside simulate mode: the bar, the played portion
     * up to the dot, and the loop-start flag at loopStart with its label box above it. Needs
     * leftX, rightX and trackWidth from onLayout and a non-zero durationMs.
     */
    private void computeNormalLayout() {
        barLeft = leftX;
        barTop = centerY - (track.getHeight() >> 1);
        barRight = rightX;
        barBottom = centerY + (track.getHeight() >> 1);
        playedLeft = leftX;
        playedTop = barTop;
        // The played portion ends at the dot's centre; if that reaches the bar end, it is pulled
        // back by half a dot width.
        playedRight = playDot.getBounds().left + (playDot.getWidth() >> 1);
        if (playedRight >= barRight) {
            playedRight = barRight - (playDot.getWidth() >> 1);
        }

        playedBottom = playedTop + playedTrack.getHeight();
        // Scales loopStart onto the track and centres the flag on it. Example: loopStart 50000000,
        // durationMs 200000000 and trackWidth 1000 give x 250 past leftX, minus half the flag
        // width.
        startPointerPosLeft = (int) ((double) loopStart * trackWidth / durationMs) + leftX - (loopFlag.getWidth() >> 1);
        startPointerPosTop = centerY - (loopFlag.getHeight() >> 1);
        startPointerPosRight = startPointerPosLeft + loopFlag.getWidth();
        startPointerPosBottom = centerY + (loopFlag.getHeight() >> 1);
        timeLabelLeft = startPointerPosLeft + (loopFlag.getWidth() >> 1) - (timeLabel.getBoxWidth() >> 1);
        // The label box's bottom sits an eighth of the flag's height above the flag's top, and the
        // box is centred on the flag's x.
        timeLineY = startPointerPosTop - (loopFlag.getHeight() >> 3);
        timeLabelRight = timeLabelLeft + timeLabel.getBoxWidth();
        timeLineTop = timeLineY - timeLabel.getBoxHeight();
        timeLines[0] = timeLabelLeft;
        timeLines[1] = timeLineTop;
        timeLines[2] = timeLabelRight;
        timeLines[3] = timeLineTop;
        timeLines[4] = timeLabelLeft;
        timeLines[5] = timeLineY;
        timeLines[6] = timeLabelRight;
        timeLines[7] = timeLineY;
        timeLines[8] = timeLabelLeft;
        timeLines[9] = timeLineTop;
        timeLines[10] = timeLabelLeft;
        timeLines[11] = timeLineY;
        timeLines[12] = timeLabelRight;
        timeLines[13] = timeLineTop;
        timeLines[14] = timeLabelRight;
        timeLines[15] = timeLineY;
        playPosLeft = playDot.getBounds().left;
        playPosTop = centerY - (playDot.getHeight() >> 1);
        playPosRight = playPosLeft + playDot.getWidth();
        playPosBottom = centerY + (playDot.getHeight() >> 1);
        leftTimeX = leftX - fontSize;
        leftTimeY = centerY + fontSize;
        rightTimeX = rightX + fontSize;
        rightTimeY = centerY + fontSize;
    }

    /**
     * formatTimeWithTenths(将long型时间格式化)
     */
    private String formatTimeWithTenths(long msec) {
        // Uses the same scaling as formatTime but keeps one decimal. The input divided by 1000
        // gives thousandths of a second, and that remainder mod 1000 divided by 100 is the tenth
        // digit. Example: 75300000 gives 75300, so 75 seconds, printed as 1:15.3. Later digits are
        // dropped, not rounded.
        StringBuffer timeString = new StringBuffer();
        long totalTenths = msec / 1000;
        long totalSeconds = totalTenths / 1000;
        long minute = totalSeconds / 60;
        int seconds = (int) (totalSeconds % 60);
        long tenthSeconds = totalTenths % 1000 / 100;
        if (msec >= 600000) {
            timeString.append(minute).append(":");
            if (seconds < 10) {
                timeString.append("0").append(seconds).append(".").append(tenthSeconds).toString();
            } else {
                timeString.append(seconds).append(".").append(tenthSeconds).toString();
            }
        } else {
            timeString.append(minute).append(":");
            if (seconds < 10) {
                timeString.append("0").append(seconds).append(".").append(tenthSeconds).toString();
            } else {
                timeString.append(seconds).append(".").append(tenthSeconds).toString();
            }
        }
        return timeString.toString();
    }

    /**
     * Fills coordinates for loop playback: the pointers under the bar, the band between them and
     * two stacked label boxes. setPlaybackProgressParam stores the pointer bounds' left values as
     * offsets from leftX, so leftX is added back here.
     */
    private void computeRepeatLayout() {
        barLeft = leftX;
        barTop = centerY - (track.getHeight() >> 1);
        barRight = rightX;
        barBottom = centerY + (track.getHeight() >> 1);
        playedLeft = leftX;
        playedTop = track.getBounds().top;
        playedRight = leftX + playedTrack.getWidth();
        playedBottom = track.getBounds().top + playedTrack.getHeight();
        // The start pointer hangs to the left of the loop start x, so its right edge marks the
        // loop start.
        startPointerLeft = leftX + startPointer.getBounds().left - startPointer.getWidth();
        startPointerTop = centerY + (track.getHeight() >> 1);
        startPointerRight = leftX + startPointer.getBounds().left;
        startPointerBottom = centerY + startPointer.getHeight();
        startLabelLeft = startPointerRight - (startLabel.getBoxWidth() >> 1);
        startLabelRight = startPointerRight + (startLabel.getBoxWidth() >> 1);
        // The label's bottom is the pointer top, raised by half the dot height and lowered by a
        // quarter of the label box height.
        startLabelBottom = startPointerTop - (playDot.getHeight() >> 1) + (startLabel.getBoxHeight() >> 2);
        startLabelTop = startLabelBottom - startLabel.getBoxHeight();
        startLines[0] = startLabelLeft;
        startLines[1] = startLabelTop;
        startLines[2] = startLabelRight;
        startLines[3] = startLabelTop;
        startLines[4] = startLabelLeft;
        startLines[5] = startLabelBottom;
        startLines[6] = startLabelRight;
        startLines[7] = startLabelBottom;
        startLines[8] = startLabelLeft;
        startLines[9] = startLabelTop;
        startLines[10] = startLabelLeft;
        startLines[11] = startLabelBottom;
        startLines[12] = startLabelRight;
        startLines[13] = startLabelTop;
        startLines[14] = startLabelRight;
        startLines[15] = startLabelBottom;
        endPointerLeft = leftX + endPointer.getBounds().left;
        endPointerTop = centerY + (track.getHeight() >> 1);
        endPointerRight = leftX + endPointer.getBounds().left + endPointer.getWidth();
        endPointerBottom = centerY + endPointer.getHeight();
        endLabelLeft = endPointerLeft - (endLabel.getBoxWidth() >> 1);
        endLabelRight = endPointerLeft + (endLabel.getBoxWidth() >> 1);
        // The end label's bottom edge is the start label's top edge, so the two boxes stack
        // vertically instead of covering each other when the loop is short.
        endLineY = startLabelTop;
        endLabelTop = endLineY - endLabel.getBoxHeight();
        endLines[0] = endLabelLeft;
        endLines[1] = endLabelTop;
        endLines[2] = endLabelRight;
        endLines[3] = endLabelTop;
        endLines[4] = endLabelLeft;
        endLines[5] = endLineY;
        endLines[6] = endLabelRight;
        endLines[7] = endLineY;
        endLines[8] = endLabelLeft;
        endLines[9] = endLabelTop;
        endLines[10] = endLabelLeft;
        endLines[11] = endLineY;
        endLines[12] = endLabelRight;
        endLines[13] = endLabelTop;
        endLines[14] = endLabelRight;
        endLines[15] = endLineY;
        // The band runs from the loop start x to the loop end x.
        repeatLeft = startPointerRight;
        repeatTop = barTop;
        repeatRight = endPointerLeft;
        repeatBottom = repeatTop + repeatTrack.getHeight();
        playPosLeft = playDot.getBounds().left;
        playPosTop = centerY - (playDot.getHeight() >> 1);
        playPosRight = playPosLeft + playDot.getWidth();
        playPosBottom = centerY + (playDot.getHeight() >> 1);
        leftTimeX = leftX - fontSize;
        leftTimeY = centerY + fontSize;
        rightTimeX = rightX + fontSize;
        rightTimeY = centerY + fontSize;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Paints according to currentStatus. Each drawable gets a rectangle from the last layout and
     * is drawn, and its bounds are copied back into its marker so touch hit-testing matches the
     * screen. The marker is then stored in components under its key. The playing, paused,
     * change-progress and repeat branches end by drawing the played and total times; STOPPED and
     * every other state return earlier.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (currentStatus) {
            case CHANGEPROGRESS:
            case PAUSED:
            case PLAYING: {
                track.getDrawable().setBounds(barLeft, barTop, barRight, barBottom);
                track.getDrawable().draw(canvas);
                track.setBounds(track.getDrawable().copyBounds());
                track.setWidth(track.getBounds().right - track.getBounds().left);
                components.append(5, track);

                // Simulate mode collapses the played bar to zero size at leftX and does not
                // register it at key 3 in this pass; otherwise it spans up to the dot.
                if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {
                    playedTrack.getDrawable().setBounds(leftX, barTop, leftX, barTop);
                    playedTrack.getDrawable().draw(canvas);
                    playedTrack.setBounds(playedTrack.getDrawable().copyBounds());
                    playedTrack.setWidth(playedTrack.getBounds().right - playedTrack.getBounds().left);
                } else {
                    playedTrack.getDrawable().setBounds(playedLeft, playedTop, playedRight, playedBottom);
                    playedTrack.getDrawable().draw(canvas);
                    playedTrack.setBounds(playedTrack.getDrawable().copyBounds());
                    playedTrack.setWidth(playedTrack.getBounds().right - playedTrack.getBounds().left);
                    components.append(3, playedTrack);
                }

                // In simulate mode the loop band, label boxes, connector lines and both loop times
                // are drawn even in a normal state, using the repeat layout that
                // setPlaybackProgressParam computes for that mode.
                if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {
                    repeatTrack.getDrawable().setBounds(repeatLeft, repeatTop, repeatRight, repeatBottom);
                    repeatTrack.getDrawable().draw(canvas);
                    repeatTrack.setBounds(repeatTrack.getDrawable().copyBounds());
                    repeatTrack.setWidth(repeatTrack.getBounds().right - repeatTrack.getBounds().left);
                    components.append(4, repeatTrack);
                    paint.setAlpha(255);
                    paint.setColor(Color.WHITE);
                    paint.setStrokeWidth(2);
                    canvas.drawLines(startLines, paint);
                    canvas.drawLines(endLines, paint);
                    canvas.drawLine(startLabelLeft + (startLabel.getBoxWidth() >> 1), startLabelBottom, repeatLeft,
                            repeatTop, paint);
                    // When the end label's centre lies left of the start label's right edge, the
                    // end connector starts at the start label's bottom height rather than the end
                    // label's own bottom.
                    if (endLabelLeft + (endLabel.getBoxWidth() >> 1) < startLabelRight) {
                        canvas.drawLine(endLabelLeft + (endLabel.getBoxWidth() >> 1), startLabelBottom, repeatRight,
                                repeatTop, paint);
                    }
                    else {
                        canvas.drawLine(endLabelLeft + (endLabel.getBoxWidth() >> 1), endLineY, repeatRight, repeatTop,
                                paint);
                    }
                    paint.setAlpha(255);
                    paint.setColor(0xffcccccc);
                    paint.setTextSize(smallFontSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(formatTimeWithTenths(loopStart), startLabelLeft + (startLabel.getBoxWidth() >> 1),
                            startLabelBottom - ((startLabel.getBoxHeight() - startLabel.getTextHeight()) >> 1), paint);
                    canvas.drawText(formatTimeWithTenths(loopEnd), endLabelLeft + (endLabel.getBoxWidth() >> 1), endLineY
                            - ((endLabel.getBoxHeight() - endLabel.getTextHeight()) >> 1), paint);
                }

                // 设置播放条走动
                playDot.getDrawable().setBounds(playPosLeft, playPosTop, playPosRight, playPosBottom);
                playDot.getDrawable().draw(canvas);
                playDot.setBounds(playDot.getDrawable().copyBounds());
                components.append(0, playDot);

                // Outside simulate mode, the loop-start flag and its single label show loopStart
                // in place of the pointers.
                if (PlayerSettings.getCurrentMode() != PlayerSettings.MODE_SIMULATE) {
                    loopFlag.getDrawable().setBounds(startPointerPosLeft, startPointerPosTop, startPointerPosRight,
                            startPointerPosBottom);
                    loopFlag.getDrawable().draw(canvas);
                    loopFlag.setBounds(loopFlag.getDrawable().copyBounds());
                    paint.setAlpha(255);
                    paint.setColor(0xffcccccc);
                    paint.setStrokeWidth(2);
                    canvas.drawLines(timeLines, paint);
                    paint.setAlpha(255);
                    paint.setColor(0xffcccccc);
                    paint.setTextSize(smallFontSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(formatTimeWithTenths(loopStart), timeLabelLeft + (timeLabel.getBoxWidth() >> 1),
                            timeLineY - ((timeLabel.getBoxHeight() - timeLabel.getTextHeight()) >> 1), paint);
                }
                // The pointers are not drawn in either mode here, so stale entries are removed to
                // keep them from being grabbed.
                components.remove(1);
                components.remove(2);
            }
            break;
            // Draws the track, dot and flag at their current positions with no text, and returns
            // before the time labels.
            case STOPPED: {
                track.getDrawable().setBounds(leftX, centerY - (track.getHeight() >> 1), rightX,
                        centerY + (track.getHeight() >> 1));
                track.getDrawable().draw(canvas);
                track.setBounds(track.getDrawable().copyBounds());
                track.setWidth(track.getBounds().right - track.getBounds().left);
                components.append(5, track);
                playDot.getDrawable().setBounds(playDot.getBounds().left, centerY - (playDot.getHeight() >> 1),
                        playDot.getBounds().left + playDot.getWidth(), centerY + (playDot.getHeight() >> 1));
                playDot.getDrawable().draw(canvas);
                playDot.setBounds(playDot.getDrawable().copyBounds());
                components.append(0, playDot);
                loopFlag.getDrawable().setBounds(loopFlag.getBounds().left, centerY - (loopFlag.getHeight() >> 1),
                        loopFlag.getBounds().left + loopFlag.getWidth(), centerY + (loopFlag.getHeight() >> 1));
                loopFlag.getDrawable().draw(canvas);
                loopFlag.setBounds(loopFlag.getDrawable().copyBounds());
            }
            return;
            // Draws every part and registers all six keys, which makes both pointers grabbable.
            case REPEATPLAYING: {
                track.getDrawable().setBounds(barLeft, barTop, barRight, barBottom);
                track.getDrawable().draw(canvas);
                track.setBounds(track.getDrawable().copyBounds());
                track.setWidth(track.getBounds().right - track.getBounds().left);
                components.append(5, track);
                playedTrack.getDrawable().setBounds(playedLeft, playedTop, playedRight, playedBottom);
                playedTrack.getDrawable().draw(canvas);
                playedTrack.setBounds(playedTrack.getDrawable().copyBounds());
                playedTrack.setWidth(playedTrack.getBounds().right - playedTrack.getBounds().left);
                components.append(3, playedTrack);
                endPointer.getDrawable().setBounds(endPointerLeft, endPointerTop, endPointerRight, endPointerBottom);
                endPointer.getDrawable().draw(canvas);
                endPointer.setBounds(endPointer.getDrawable().copyBounds());
                components.append(2, endPointer);
                startPointer.getDrawable().setBounds(startPointerLeft, startPointerTop, startPointerRight,
                        startPointerBottom);
                startPointer.getDrawable().draw(canvas);
                startPointer.setBounds(startPointer.getDrawable().copyBounds());
                components.append(1, startPointer);
                repeatTrack.getDrawable().setBounds(repeatLeft, repeatTop, repeatRight, repeatBottom);
                repeatTrack.getDrawable().draw(canvas);
                repeatTrack.setBounds(repeatTrack.getDrawable().copyBounds());
                repeatTrack.setWidth(repeatTrack.getBounds().right - repeatTrack.getBounds().left);
                components.append(4, repeatTrack);
                playDot.getDrawable().setBounds(playPosLeft, playPosTop, playPosRight, playPosBottom);
                playDot.getDrawable().draw(canvas);
                playDot.setBounds(playDot.getDrawable().copyBounds());
                components.append(0, playDot);
                paint.setAlpha(255);
                paint.setColor(0xffcccccc);
                paint.setStrokeWidth(2);
                canvas.drawLines(startLines, paint);
                canvas.drawLines(endLines, paint);
                canvas.drawLine(startLabelLeft + (startLabel.getBoxWidth() >> 1), startLabelBottom, repeatLeft,
                        repeatTop, paint);
                if (endLabelLeft + (endLabel.getBoxWidth() >> 1) < startLabelRight) {
                    canvas.drawLine(endLabelLeft + (endLabel.getBoxWidth() >> 1), startLabelBottom, repeatRight,
                            repeatTop, paint);
                } else {
                    canvas.drawLine(endLabelLeft + (endLabel.getBoxWidth() >> 1), endLineY, repeatRight, repeatTop,
                            paint);
                }
                paint.setAlpha(255);
                paint.setColor(0xffcccccc);
                paint.setTextSize(smallFontSize);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(formatTimeWithTenths(loopStart), startLabelLeft + (startLabel.getBoxWidth() >> 1),
                        startLabelBottom - ((startLabel.getBoxHeight() - startLabel.getTextHeight()) >> 1), paint);
                canvas.drawText(formatTimeWithTenths(loopEnd), endLabelLeft + (endLabel.getBoxWidth() >> 1), endLineY
                        - ((endLabel.getBoxHeight() - endLabel.getTextHeight()) >> 1), paint);
                // Restores the larger font and stroke for the shared time texts below; the
                // normal-state branches leave smallFontSize set, so their end texts come out
                // smaller.
                paint.setAlpha(255);
                paint.setColor(0xffcccccc);
                paint.setTextSize(fontSize);
                paint.setStrokeWidth(200);
            }
            break;
            // These states, and every other one through default, draw nothing at all.
            case COMPARE:
            case WAITINGSPEAK:
            case RECORDING:
            case SPEAKOVER:
                return;
            default:
                return;
        }
        // The played time is left-aligned at the left anchor and the total right-aligned at the
        // right anchor, both through formatTime.
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(formatTime(playedPosition), leftTimeX, leftTimeY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(formatTime(durationMs), rightTimeX, rightTimeY, paint);
    }

    /**
     * Fixes the bar ends and the markers' starting positions. Insetting both ends by half the
     * start label's text width leaves room for a label centred over either end, and centerY leaves
     * the end pointer's height plus top padding above the bar. Example: width 1080 and text width
     * 100 give leftX 50, rightX 1030 and trackWidth 980.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int totalWidth = getWidth();
        int paddingTop = getPaddingTop();
        leftX = startLabel.getTextWidth() >> 1;
        centerY = paddingTop + endPointer.getHeight();
        rightX = totalWidth - (startLabel.getTextWidth() >> 1);
        trackWidth = rightX - leftX;
        // Writes into the rectangles returned by the drawables' getBounds, so the dot, flag and
        // both pointers start centred on the bar's left end.
        playDot.getDrawable().getBounds().left = leftX - (playDot.getWidth() >> 1);
        playDot.getDrawable().getBounds().top = centerY - (playDot.getHeight() >> 1);
        loopFlag.getDrawable().getBounds().left = leftX - (loopFlag.getWidth() >> 1);
        loopFlag.getDrawable().getBounds().top = centerY - (loopFlag.getHeight() >> 1);
        endPointer.getDrawable().getBounds().left = leftX - (endPointer.getWidth() >> 1);
        endPointer.getDrawable().getBounds().top = paddingTop;
        startPointer.getDrawable().getBounds().left = leftX - (startPointer.getWidth() >> 1);
        startPointer.getDrawable().getBounds().top = endPointer.getHeight();

        // Fonts and a new Paint are created on every layout pass, discarding any settings the
        // previous draw left on the old paint.
        fontSize = (int) getResources().getDimensionPixelSize(R.dimen.myFontSize);
        smallFontSize = (int) getResources().getDimensionPixelSize(R.dimen.mySmallFontSize);
        paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setStrokeWidth(200);
        paint.setColor(0xffcccccc);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Always returns true, so the view keeps receiving the rest of a gesture after ACTION_DOWN
     * even when nothing was hit. Nothing here calls invalidate, so moved markers are repainted on
     * the next call to a progress setter.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchStart = new TouchPoint((int) event.getX(), (int) event.getY());
                activeIndex = findTouchedComponent(touchStart);
                // Only the play dot and the two pointers can be dragged; hits on the band, played
                // bar or track are discarded.
                if (activeIndex == 2 || activeIndex == 1 || activeIndex == 0) {
                    currentComponent = components.get(activeIndex);
                } else {
                    activeIndex = -1;
                    currentComponent = null;
                }
                return true;
            }
            // 判断是伸缩（找指定的index）还是移动
            case MotionEvent.ACTION_MOVE: {
                if (activeIndex == -1) {
                    return true;
                }
                // Drags only act while LocalPlaybackService.playState is 1002 or 201, the PLAYING
                // and REPEATPLAYING codes.
                int tempStatus = getExternalPlayState();
                if (tempStatus != 1002 && tempStatus != 201) {
                    return true;
                }
                int x = (int) event.getX();
                int diff = touchStart.getX() - x;
                // touchStart's x is not updated until dragging starts, so the slop test measures
                // total travel from the down point.
                if (!dragging) {
                    if (Math.abs(diff) > touchSlop) {
                        dragging = true;
                    }
                }
                if (dragging) {
                    if ((currentComponent instanceof FlaggedRangeMarker)
                            || (currentComponent instanceof FlaggedDrawableMarker)) {
                        // While the start pointer is not right of the end pointer, the grabbed
                        // pointer is centred under the finger. Once they cross, the grabbed one
                        // snaps onto the other's left edge instead of following.
                        if (startPointer.getBounds().left <= endPointer.getBounds().left) {
                            touchStart.setX(x);
                            currentComponent.getBounds().offsetTo(x - (currentComponent.getBounds().width() >> 1), currentComponent.getBounds().top);
                        } else if ((currentComponent instanceof FlaggedRangeMarker)) {
                            startPointer.getBounds().offsetTo(endPointer.getBounds().left, startPointer.getBounds().top);
                        } else if ((currentComponent instanceof FlaggedDrawableMarker)) {
                            endPointer.getBounds().offsetTo(startPointer.getBounds().left, endPointer.getBounds().top);
                        }
                    }
                    if ((currentComponent instanceof FlaggedSegment)) {
                        touchStart.setX(x);
                        currentComponent.getBounds().offsetTo(x - (currentComponent.getBounds().width() >> 1), currentComponent.getBounds().top);
                        // Example: x 300 past leftX on a 1000-pixel track with getDuration() 240
                        // stores 72.
                        normalPlayProgress = (int) ((double) (x - leftX) / new Double(track.getWidth()) * getDuration());
                    }
                    // Runs on every move once dragging, so the listener receives a stream of
                    // positions, not just the final one.
                    seekToTouchPosition();
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            // If the pointers ended up crossed, the grabbed one is snapped onto the other before
            // the gesture state is cleared.
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    if (currentComponent != null && currentComponent.isFlagged()) {
                        if (startPointer.getBounds().left > endPointer.getBounds().left) {
                            if ((currentComponent instanceof FlaggedRangeMarker)) {
                                startPointer.getBounds().offsetTo(endPointer.getBounds().left, startPointer.getBounds().top);
                            } else if ((currentComponent instanceof FlaggedDrawableMarker)) {
                                endPointer.getBounds().offsetTo(startPointer.getBounds().left, endPointer.getBounds().top);
                            }
                        }
                    }
                }
                activeIndex = -1;
                currentComponent = null;
                dragging = false;
            }
            break;
        }
        return true;
    }

    /**
     * Converts the dragged marker's centre x to a time: its offset from leftX divided by the track
     * width, times durationMs. Example: a centre 250 past leftX on a 1000-pixel track with
     * durationMs 200000000 gives 50000000. Each marker type then clamps and reports the result
     * differently.
     */
    private void seekToTouchPosition() {
        if (changedPositionListener == null) {
            return;
        }
        long position = (long) (((double) (currentComponent.getBounds().left
                + (currentComponent.getBounds().width() >> 1) - leftX) / track
                .getWidth()) * durationMs);
        // Start pointer: kept at least 700000 below loopEnd, then not below 0, so a loopEnd under
        // 700000 yields 0. The value is stored in loopStart before it is reported.
        if (currentComponent instanceof FlaggedRangeMarker) {
            if (position > loopEnd - 700000) {
                position = loopEnd - 700000;
            }
            if (position < 0) {
                position = 0;
            }
            loopStart = position;
            changedPositionListener.recordStart(position);
        } else if ((currentComponent instanceof FlaggedDrawableMarker)) {
            if (position - 600000 <= loopStart) {
                position = loopStart + 700000;
            }
            if (position >= durationMs) {
                position = durationMs - 700000;
            }
            loopEnd = position;
            changedPositionListener.recordEnd(position);
        } else if ((currentComponent instanceof FlaggedSegment)) {
            if (currentStatus == PlayState.REPEATPLAYING
                    || (currentStatus == PlayState.PLAYING
                    && PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE)) {
                if (position < loopStart) {
                    position = loopStart;
                }
                if (position > loopEnd) {
                    position = loopEnd;
                }
                changedPositionListener.recordSeek(position);
            } else {
                if (position < 0) {
                    position = 0;
                }
                if (position > durationMs) {
                    position = durationMs - 500000;
                }
                changedPositionListener.recordStart(position);
            }
        }
    }

    /**
     * Static state published by LocalPlaybackService, compared with PlayState codes by
     * onTouchEvent.
     */
    private int getExternalPlayState() {
        return LocalPlaybackService.playState;
    }

    public Marker getCurrentComponent() {
        return this.currentComponent;
    }

    /**
     * Replaces the marker that the next ACTION_MOVE acts on; the next ACTION_DOWN overwrites it.
     */
    public void setCurrentComponent(Marker currentComponent) {
        this.currentComponent = currentComponent;
    }

    /**
     * Takes a progress on the getDuration() scale, converts it to pixels along the track and
     * centres the dot there, then forces PLAYING and redraws. Example: progress 30, duration 120
     * and track width 800 give 200, so the dot's left is leftX plus 200 minus half its width. A
     * zero duration yields an infinite or NaN quotient, which the int cast turns into
     * Integer.MAX_VALUE or 0.
     */
    public void setNormalPlayProgress(int progress) {
        this.normalPlayProgress = (int) (progress / new Double(getDuration()) * track.getWidth());
        playDot.getBounds().left = leftX + normalPlayProgress - (playDot.getWidth() >> 1);
        currentStatus = PlayState.PLAYING;
        invalidate();
    }

    public int getNormalPlayProgress() {
        return this.normalPlayProgress;
    }

    public void setRepeatPlayProgress(int progress) {
        this.repeatPlayProgress = progress;
    }

    public int getRepeatPlayProgress() {
        return this.repeatPlayProgress;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPlaySpeakProgress(int progress) {
        this.playSpeakProgress = progress;
    }

    public int getPlaySpeakProgress() {
        return this.playSpeakProgress;
    }

    public long getPlayedPosition() {
        return this.playedPosition;
    }

    /**
     * 刷新播放进度条
     */
    public void setPlaybackProgressParam(long position, long _duration, long _loopStart, long _loopEnd, int tempStatus) {
        // Main entry for playback updates. Scales the duration by 1000, places the dot from the
        // position, then picks a layout. Normal states outside simulate mode recompute the flag
        // layout and return early; loop states, and any state in simulate mode, fall through to
        // the pointer layout below.
        playedPosition = position;
        durationMs = _duration * 1000;
        // Example: position 50000000, _duration 200000 (durationMs 200000000) and trackWidth 1000
        // give an offset of 250. A zero _duration gives a NaN or infinite quotient, which the cast
        // turns into 0 or Integer.MAX_VALUE.
        normalPlayProgress = (int) ((double) playedPosition * trackWidth / durationMs);
        playDot.getBounds().left = leftX + normalPlayProgress - (playDot.getWidth() >> 1);

        // The normal path is taken only for codes other than REPEATPLAYING's and REPEATPAUSED's,
        // and then only when PlaybackConfig.autoSplitSentence is not 1, LrcParser.firstLineIndex
        // is negative, or simulate mode is on. Otherwise the view switches to REPEATPLAYING even
        // for a plain playing code.
        if (tempStatus != PlayState.REPEATPLAYING.code
                && tempStatus != PlayState.REPEATPAUSED.code
                && (PlaybackConfig.autoSplitSentence != 1 || LrcParser.firstLineIndex < 0
                || PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE)) {
            // Any code other than PAUSED's, including STOPPED's, maps to PLAYING here.
            if (tempStatus == PlayState.PAUSED.code) {
                currentStatus = PlayState.PAUSED;
                if (PlayerSettings.getCurrentMode() != PlayerSettings.MODE_SIMULATE) {
                    loopStart = _loopStart;
                    computeNormalLayout();
                    invalidate();
                    return;
                }
            } else {
                currentStatus = PlayState.PLAYING;
                if (PlayerSettings.getCurrentMode() != PlayerSettings.MODE_SIMULATE) {
                    loopStart = _loopStart;
                    computeNormalLayout();
                    invalidate();
                    return;
                }
            }
        } else {
            // REPEATPAUSED codes land here too, so the loop is drawn by the REPEATPLAYING branch
            // of onDraw.
            currentStatus = PlayState.REPEATPLAYING;
        }
        loopStart = _loopStart;
        loopEnd = _loopEnd;
        // Pointer lefts are stored as offsets from leftX; computeRepeatLayout adds leftX back,
        // putting the end pointer's left edge and the start pointer's right edge on the loop
        // times.
        endPointer.getBounds().left = (int) ((double) loopEnd * trackWidth / durationMs);
        startPointer.getBounds().left = (int) ((double) loopStart * trackWidth / durationMs);
        computeRepeatLayout();
        invalidate();
    }

}
