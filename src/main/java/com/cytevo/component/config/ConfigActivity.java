/*
 * Runs the settings screen, where each row opens a dialog that edits one playback setting and two
 * switches change settings directly. onCreate fills each row's label from PlaybackConfig and
 * attaches a ButtonTouchListener, which highlights the row while pressed and opens the matching
 * show*Dialog on release. Each wheel dialog first assigns the shared wheelAdapter field and then
 * calls setupStepWheel or setupPauseWheel, which read it. When scrolling stops, the chosen index
 * is saved through PlayerSettings, the row label is rewritten, and a derived value is stored in a
 * static PlaybackConfig field. The speed dialog edits PlaybackConfig.speedLevelFlags in place and
 * saves them when it is dismissed.
 */
package com.cytevo.component.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytevo.component.fileChooser.FileRecord;
import com.cytevo.soundtest.ActivityStack;
import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThemeColors;
import com.cytevo.soundtest.state.PlaybackState;
import com.cytevo.soundtest.util.AppUtils;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Registered with ActivityStack and handed to PlaybackConfig.setActivity in onCreate, and removed
 * from ActivityStack again in onDestroy.
 */
public class ConfigActivity extends Activity {
    private final String logTag = ConfigActivity.class.getSimpleName();
    /**
     * 动态设置:音速等级
     */
    private TextView speedLevelText;
    /**
     * Each row layout here is also the key that ButtonTouchListener compares by view ID on release
     * to choose which dialog to open.
     */
    private LinearLayout speedLevelLayout;

    /**
     * 动态设置:循环播放的开始起点
     */
    private TextView loopStartStepText;
    private LinearLayout loopStartStepLayout;


    /**
     * 动态设置:循环播放的结束起点
     */
    private TextView loopEndStepText;
    private LinearLayout loopEndStepLayout;

    /**
     * 动态设置:快进的步长
     */
    private TextView ffStepText;
    private LinearLayout ffStepLayout;


    /**
     * 动态设置:快退的步长
     */
    private TextView rwStepText;
    private LinearLayout rwStepLayout;

    /**
     * 动态设置:暂停时长
     */
    private TextView pauseDurText;
    private LinearLayout pauseDurLayout;

    /**
     * 动态设置:定时关闭
     */
    private TextView closeAppTimerText;
    private LinearLayout closeAppTimerLayout;
    /**
     * Its checked state mirrors the static PlaybackConfig.loopEnabled flag and is not read from or
     * written to PlayerSettings.
     */
    private SwitchCompat closeAppSwitch;

    /**
     * 动态设置:自动分句的开关
     */
    private SwitchCompat autoSplitSwitch;


    /**
     * View容器
     */
    private ScrollView scrollView;

    /**
     * 返回主页按钮
     */
    private Button mainButton;

    /**
     * Animation
     */
    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition with the two slide animations. It comes after
        // super.finish() so that it applies to this exit.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    /**
     * View touch event
     */
    private boolean touchIdle = true;
    /**
     * touchIdle and pressedView are shared by every ButtonTouchListener and by the scroll view's
     * listener. A press sets touchIdle to false and records the row. Whichever listener sees
     * ACTION_UP restores the row's normal background and sets touchIdle back to true.
     */
    private View pressedView;

    /**
     * There is one instance per row. onTouch always returns true, so the row keeps receiving the
     * MOVE and UP events of a gesture it started.
     */
    private class ButtonTouchListener implements View.OnTouchListener {
        private int downX;
        private int downY;
        /**
         * The same layout the listener is attached to. Its ID selects the dialog to open on
         * release.
         */
        private LinearLayout touchedLayout;

        ButtonTouchListener(LinearLayout layout) {
            touchedLayout = layout;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Coordinates are relative to the touched view and truncated to whole pixels.
            int x = (int) event.getX();
            int y = (int) event.getY();

            //Up
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The drift check in ACTION_MOVE only changes the highlight. A release always
                // clears the pressed state and opens the matching dialog, no matter how far the
                // finger moved.
                touchIdle = true;
                v.setBackgroundColor(Color.rgb(25, 25, 25));

                //点击[定时关闭]
                if (touchedLayout != null && touchedLayout.getId() == closeAppTimerLayout.getId()) {
                    showCloseAppTimerDialog();
                    return true;
                }

                //点击[循环播放暂停时长]
                if (touchedLayout != null && touchedLayout.getId() == pauseDurLayout.getId()) {
                    showPauseDurDialog();
                    return true;
                }

                //点击[快退步长]
                if (touchedLayout != null && touchedLayout.getId() == rwStepLayout.getId()) {
                    showRwStepDialog();
                    return true;
                }
                //点击[快进步长]
                if (touchedLayout != null && touchedLayout.getId() == ffStepLayout.getId()) {
                    showFfStepDialog();
                    return true;
                }

                //点击[循环结束点]
                if (touchedLayout != null && touchedLayout.getId() == loopEndStepLayout.getId()) {
                    showLoopEndStepDialog();
                    return true;
                }

                //点击[循环开始点]
                if (touchedLayout != null && touchedLayout.getId() == loopStartStepLayout.getId()) {
                    showLoopStartStepDialog();
                    return true;
                }

                //点击了[音速级别]
                if (touchedLayout != null && touchedLayout.getId() == speedLevelLayout.getId()) {
                    showSpeedLevelDialog();
                    return true;
                }
                return true;
            }

            //Down
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Marks a press in progress and remembers the row, so the scroll view's listener
                // can also reset its background.
                touchIdle = false;
                pressedView = v;
                downX = x;
                downY = y;
                v.setBackgroundColor(Color.DKGRAY);
            }

            //Move
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Positive when the finger has moved left or up from the press point. Only the
                // absolute values are compared.
                int changeX = downX - x;
                int changeY = downY - y;
                // The slop is a quarter of PlaybackState.touchDistance on either axis. For example, a
                // value of 200 gives 50 px. Beyond it the highlight is dropped, and moving back
                // inside restores it.
                if (Math.abs(changeX) >= (PlaybackState.touchDistance >> 2) || Math.abs(changeY) >= (PlaybackState.touchDistance >> 2)) {
                    v.setBackgroundColor(Color.rgb(25, 25, 25));
                    return true;
                }
                v.setBackgroundColor(Color.DKGRAY);
            }
            return true;
        }

    }


    /**
     * View bind.
     *
     * @param savedInstanceState
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_config);
        // Paired with removeActivity in onDestroy.
        ActivityStack.addActivity(this);
        PlaybackConfig.setActivity(this);

        this.scrollView = (ScrollView) this.findViewById(R.id.configScrollView);
        // Always returns false, so the scroll view still scrolls normally. It only resets a row
        // left highlighted when the gesture's release reaches the scroll view instead of the row,
        // for instance after a press turned into a scroll.
        this.scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // pressedView is read only while touchIdle is false, and every press sets it
                    // before clearing touchIdle, so it is not null here.
                    if (!touchIdle) {
                        pressedView.setBackgroundColor(Color.rgb(25, 25, 25));
                        touchIdle = true;
                    }
                    return false;
                }
                return false;
            }
        });


        //cfg view title back
        this.mainButton = (Button) this.findViewById(R.id.config2mainBtn);
        this.mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish(), so this button gets the same slide
                // animation.
                finish();
            }
        });

        /**
         *动态设置:'音速'
         */
        this.speedLevelText = (TextView) this.findViewById(R.id.speedLevelValue);
        // Built from the current PlaybackConfig state. The speed dialog's dismiss listener
        // refreshes it the same way.
        this.speedLevelText.setText(PlaybackConfig.getSpeedLevelNames());
        this.speedLevelLayout = (LinearLayout) this.findViewById(R.id.cfgSpeedLevelBtn);
        this.speedLevelLayout.setOnTouchListener(new ButtonTouchListener(this.speedLevelLayout));

        /**
         * 动态设置:'循环播放起点'
         */
        this.loopStartStepText = (TextView) this.findViewById(R.id.loopStartStepTimeValue);
        // Each wheel row label is the PlaybackConfig label for its key followed by a unit string.
        // The wheel listeners later rewrite it from the chosen array entry with the same unit.
        this.loopStartStepText.setText(PlaybackConfig.getLoopStepLabel("loopstartstep") + AppUtils.getResources().getString(R.string.time_unit_sec));
        this.loopStartStepLayout = (LinearLayout) this.findViewById(R.id.cfgLoopStartStepTimeBtn);
        this.loopStartStepLayout.setOnTouchListener(new ButtonTouchListener(this.loopStartStepLayout));

        /**
         * 动态设置:'循环播放终点'
         */
        this.loopEndStepText = (TextView) this.findViewById(R.id.loopEndStepTimeValue);
        this.loopEndStepText.setText(PlaybackConfig.getLoopStepLabel("loopendstep") + AppUtils.getResources().getString(R.string.time_unit_sec));
        this.loopEndStepLayout = (LinearLayout) this.findViewById(R.id.cfgLoopEndStepTimeBtn);
        this.loopEndStepLayout.setOnTouchListener(new ButtonTouchListener(this.loopEndStepLayout));

        /**
         * 动态设置:'快进步长'
         */
        this.ffStepText = (TextView) this.findViewById(R.id.ffStepTimeValue);
        this.ffStepText.setText(PlaybackConfig.getSeekStepLabel("ffStep") + AppUtils.getResources().getString(R.string.time_unit_sec));
        this.ffStepLayout = (LinearLayout) this.findViewById(R.id.cfgffStepTimeBtn);
        this.ffStepLayout.setOnTouchListener(new ButtonTouchListener(this.ffStepLayout));

        /**
         * 动态设置:'快退步长'
         */
        this.rwStepText = (TextView) this.findViewById(R.id.rwStepTimeValue);
        this.rwStepText.setText(PlaybackConfig.getSeekStepLabel("rwStep") + AppUtils.getResources().getString(R.string.time_unit_sec));
        this.rwStepLayout = (LinearLayout) this.findViewById(R.id.cfgrwStepTimeBtn);
        this.rwStepLayout.setOnTouchListener(new ButtonTouchListener(this.rwStepLayout));

        /**
         * 动态设置:'循环播放暂停'
         */
        this.pauseDurText = (TextView) this.findViewById(R.id.loopEndPauseDurValue);
        this.pauseDurText.setText(PlaybackConfig.getLoopEndPauseLabel("loopEndPauseDur") + AppUtils.getResources().getString(R.string.time_unit_sec));
        this.pauseDurLayout = (LinearLayout) this.findViewById(R.id.cfgLoopEndPauseDurBtn);
        this.pauseDurLayout.setOnTouchListener(new ButtonTouchListener(this.pauseDurLayout));

        /**
         * 动态设置:'定时关闭'
         */
        this.closeAppTimerText = (TextView) this.findViewById(R.id.timerValueOfCloseApp);
        this.closeAppTimerText.setText(PlaybackConfig.getTimerLabel("TimerOfCloseApp") + AppUtils.getResources().getString(R.string.timer_unit_minute));
        this.closeAppTimerLayout = (LinearLayout) this.findViewById(R.id.cfgTimerOfCloseAppBtn);
        this.closeAppTimerLayout.setOnTouchListener(new ButtonTouchListener(this.closeAppTimerLayout));


        this.closeAppSwitch = (SwitchCompat) this.findViewById(R.id.timerOfCloseAppSwitch);
        /** switch button size */
        this.closeAppSwitch.setSwitchMinWidth(AppUtils.dpToPx(60));
        this.closeAppSwitch.setChecked(PlaybackConfig.loopEnabled);
        // 为开关对象注册'检查改变监听器':
        this.closeAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String message;
                if (isChecked) {
                    PlaybackConfig.loopEnabled = true;
                    // Turning the switch on sets the flag and starts LocalPlaybackService's
                    // progress thread. Turning it off clears the flag and stops the thread.
                    LocalPlaybackService.startProgressThread();

                    // Only for Chinese is the current timer label placed in front of the start
                    // message. Other languages show the message alone.
                    String curLanguage = AppUtils.getLanguage();
                    if ("zh".equals(curLanguage)) {
                        message = closeAppTimerText.getText() + AppUtils.getResources().getString(R.string.config_timerOfCloseApp_start);
                    } else {
                        message = AppUtils.getResources().getString(R.string.config_timerOfCloseApp_start);
                    }
                } else {
                    PlaybackConfig.loopEnabled = false;
                    LocalPlaybackService.stopProgressThread();
                    message = AppUtils.getResources().getString(R.string.config_timerOfCloseApp_terminate);
                }
                Toast.makeText(ConfigActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });


        /**
         * 动态设置:'自动分句'
         */
        this.autoSplitSwitch = (SwitchCompat) this.findViewById(R.id.autoSplitSentenceSwitch);
        this.autoSplitSwitch.setSwitchMinWidth(AppUtils.dpToPx(60));//开关按钮宽度
        // A stored 1 shows the switch on and any other value shows it off. The listener below
        // writes back exactly 1 or 0, and it is attached after setChecked, so this initial state
        // triggers no save.
        int autoSplitSentenceFlag = PlayerSettings.getIntegerSetting("autoSplitSentence");
        autoSplitSwitch.setChecked(autoSplitSentenceFlag == 1);
        this.autoSplitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Each toggle updates, in order, the saved record, the PlaybackConfig copy and
                    // the playback service through a message to its handler. Only turning it on
                    // shows the tip dialog.
                    PlayerSettings.saveRecord(new FileRecord("autoSplitSentence", 1));
                    PlaybackConfig.autoSplitSentence = 1;
                    LocalPlaybackService.handler.sendEmptyMessage(166);
                    showAutoSplitTip();
                } else {
                    PlayerSettings.saveRecord(new FileRecord("autoSplitSentence", 0));
                    PlaybackConfig.autoSplitSentence = 0;
                    LocalPlaybackService.handler.sendEmptyMessage(167);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.removeActivity(this);
    }

    /**
     * Each row shows one name and a checkbox bound to PlaybackConfig.speedLevelFlags at the same
     * position. Toggling writes the flag at once, while saving happens when the dialog closes.
     */
    private class SpeedLevelAdapter extends ArrayAdapter {

        private List<String> items;

        /**
         * getView overwrites checkBox and levelText for every row it binds, so they only hold the
         * views of the last bound row.
         */
        private CheckBox checkBox;

        private TextView levelText;

        public SpeedLevelAdapter(List<String> items) {
            // Passes 0 as the layout resource because getView inflates its own row layout and
            // never uses the base class's.
            super(ConfigActivity.this, 0, items);
            this.items = items;
        }

        public String getItemText(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused. Every field below is rebound on each call because the row
            // may have shown another position before.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.cfg_speed_level_itemview, null);
            }

            levelText = (TextView) view.findViewById(R.id.speedLevelTextView);
            levelText.setText(getItemText(position));
            levelText.setTag(Integer.valueOf(position));

            // Found by tag rather than ID, because its ID is overwritten with the position just
            // below. The change listener reads the position back through buttonView.getId().
            checkBox = (CheckBox) view.findViewWithTag("speedckb");
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setId(position);

            // A flag of 1 means checked, and any other value shows the box unchecked.
            if (PlaybackConfig.speedLevelFlags[position] == 1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            // A new listener is attached on every bind. The ID is already set to the current
            // position before setChecked runs, so a listener left from an earlier binding also
            // acts on the current position.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @SuppressLint("ResourceType")
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean result) {
                    if (result) {
                        setSpeedFlag(buttonView.getId(), (byte) 1);
                    } else {
                        // The row at position 5 cannot be unchecked. Checking it again fires this
                        // listener with true, which stores 1, so that level stays selected.
                        if (buttonView.getId() == 5) {
                            buttonView.setChecked(true);
                            return;
                        } else {
                            setSpeedFlag(buttonView.getId(), (byte) 0);
                        }
                    }
                }
            });
            return view;
        }
    }

    /**
     * Writes straight into the shared PlaybackConfig array. The position comes from a checkbox ID,
     * so it must be a valid index of speedLevelFlags.
     */
    private void setSpeedFlag(int position, byte value) {
        PlaybackConfig.speedLevelFlags[position] = value;
    }

    /**
     * 设置:动态:音速等级
     */
    private final List<String> speedLevels = Arrays.asList(ThemeColors.names);

    /**
     * Builds the checkbox list over speedLevels, loads the saved flags and shows the dialog. Edits
     * go live through setSpeedFlag and are only persisted when the dialog is dismissed.
     */
    private void showSpeedLevelDialog() {
        LayoutInflater dialogViewInflater = LayoutInflater.from(ConfigActivity.this);
        LinearLayout dialogView = (LinearLayout) dialogViewInflater.inflate(R.layout.cfg_speed_level, null);
        final ListView listview = (ListView) dialogView.findViewById(R.id.speedLevelsListView);
        SpeedLevelAdapter adapter = new SpeedLevelAdapter(speedLevels);
        listview.setAdapter(adapter);

        // 为ListView对象的滚动状态添加监听器:'AbsListView.OnScrollListener'
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When a scroll settles, the visible rows are rebound, so after row reuse each
                // checkbox again shows the flag for its current position.
                if (scrollState == SCROLL_STATE_IDLE) {
                    ((SpeedLevelAdapter) listview.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Loaded after the adapter is set but before show(). The rows are bound when the dialog
        // lays out, so they read the loaded flags.
        PlaybackConfig.loadSpeedLevelFlags();
        Button cancelBtn = (Button) dialogView.findViewById(R.id.closeChooseSpeedBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(dialogView).create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Set after show(); dismissal only comes later. Any dismissal, by the cancel button or any
        // other close, saves the flags and refreshes the row label.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PlaybackConfig.saveSpeedLevels();
                //窗口关闭后,设置主界面'音速级别'显示内容
                speedLevelText.setText(PlaybackConfig.getSpeedLevelNames());
            }
        });
    }

    /**
     * 设置:动态:自动分句提示
     */
    private void showAutoSplitTip() {
        LayoutInflater dialogViewInflater = LayoutInflater.from(ConfigActivity.this);
        LinearLayout dialogView = (LinearLayout) dialogViewInflater.inflate(R.layout.cfg_autosplitsentence_tip, null);

        StringBuilder strBuilder = new StringBuilder();
        String curLanguage = AppUtils.getLanguage();
        String curCountry = AppUtils.getCountry();
        // The tip text is chosen by language and country: simplified Chinese for zh-CN,
        // traditional Chinese for zh-TW and zh-HK, and English otherwise.
        if ("zh".equals(curLanguage) && "CN".equals(curCountry)) {
            strBuilder.append("自动断句是否准确由LRC歌词的制作质量决定。<br/>");
            // Each img src holds a drawable resource ID written as a decimal string, which the
            // ImageGetter below parses back to an int.
            strBuilder.append("<img src='2131099886'>");
            strBuilder.append(" 上一句<br/>");
            strBuilder.append("<img src='2131099847'>");
            strBuilder.append(" 下一句<br/>");
        } else if ("zh".equals(curLanguage) && ("TW".equals(curCountry) || "HK".equals(curCountry))) {
            strBuilder.append("自動斷句是否準確由LRC歌詞的製作質量決定。<br/>");
            strBuilder.append("<img src='2131099886'>");
            strBuilder.append(" 上一句<br/>");
            strBuilder.append("<img src='2131099847'>");
            strBuilder.append(" 下一句<br/>");
        } else {
            strBuilder.append("The accuracy of splitting automatically sentence determined by the quality of LRC text.<br/>");
            strBuilder.append("<img src='2131099886' >");
            strBuilder.append("Previous sentence<br/>");
            strBuilder.append("<img src='2131099847' >");
            strBuilder.append("Next sentence<br/>");
        }

        TextView noticeView = (TextView) dialogView.findViewById(R.id.autoSplitSentenceContent);
        noticeView.setText(Html.fromHtml(strBuilder.toString(), new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                // Integer.parseInt throws NumberFormatException for a non-numeric src, so the
                // markup above may only use numeric sources. Each image is drawn in a 50dp by 50dp
                // box.
                int resourceId = Integer.parseInt(source);
                Drawable drawable = AppUtils.getResources().getDrawable(resourceId);
                int rH = AppUtils.dpToPx(50);
                int rW = AppUtils.dpToPx(50);
                drawable.setBounds(0, 0, rW, rH);
                return drawable;
            }

        }, null));
        Button cancelBtn = (Button) dialogView.findViewById(R.id.closeAutoSplitSentenceBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(dialogView).create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 设置:动态:循环播放起点
     */
    private final String[] loopStepValues = new String[]{"0.1", "0.2", "0.3", "0.4", "0.5", "0.6", "0.7", "0.8", "0.9", "1.0", "2.0", "3.0", "4.0", "5.0", "6.0", "7.0", "8.0", "9.0", "10.0"};

    private void showLoopStartStepDialog() {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.this);
        LinearLayout loopstartstepSubView = (LinearLayout) inflater.inflate(R.layout.cfg_loopstartsteptime_view, null);
        WheelView wheel = (WheelView) loopstartstepSubView.findViewById(R.id.configLoopStartWheel);

        // Must be assigned before setupStepWheel, which binds whatever wheelAdapter holds.
        // Reversing the order would bind the previous dialog's adapter, or null.
        wheelAdapter = new ArrayWheelAdapter<String>(ConfigActivity.this, loopStepValues);

        wheelAdapter.setItemResource(R.layout.loop_step_item);
        wheelAdapter.setItemTextResource(R.id.loopStepText);
        wheelAdapter.setEmptyItemResource(R.layout.loop_step_item);
        // The key selects the saved record, the row label and the PlaybackConfig field that the
        // wheel updates.
        setupStepWheel(wheel, "loopstartstep");

        Button cancelBtn = (Button) loopstartstepSubView.findViewById(R.id.closeCfgLoopStartStepBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(loopstartstepSubView).create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 设置:动态:循环播放终点
     */
    private void showLoopEndStepDialog() {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.this);
        LinearLayout loopendstepSubView = (LinearLayout) inflater.inflate(R.layout.cfg_loopendsteptime_view, null);
        WheelView wheel = (WheelView) loopendstepSubView.findViewById(R.id.configLoopEndWheel);

        wheelAdapter = new ArrayWheelAdapter<String>(ConfigActivity.this, loopStepValues);
        wheelAdapter.setItemResource(R.layout.loop_step_item);
        wheelAdapter.setItemTextResource(R.id.loopStepText);
        wheelAdapter.setEmptyItemResource(R.layout.loop_step_item);
        setupStepWheel(wheel, "loopendstep");
        Button cancelBtn = (Button) loopendstepSubView.findViewById(R.id.closeCfgLoopEndStepBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(loopendstepSubView).create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 设置:动态:快进步长
     */
    private final String[] speedStepValues = new String[]{"0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0", "6.0", "7.0", "8.0", "9.0", "10.0"};

    /**
     * Fast-forward and rewind share speedStepValues. Only the key, and so the field updated,
     * differs between them.
     */
    private void showFfStepDialog() {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.this);
        LinearLayout ffstepSubView = (LinearLayout) inflater.inflate(R.layout.cfg_ffsteptime_view, null);
        WheelView wheel = (WheelView) ffstepSubView.findViewById(R.id.configFFWheel);

        wheelAdapter = new ArrayWheelAdapter<String>(ConfigActivity.this, speedStepValues);
        wheelAdapter.setItemResource(R.layout.loop_step_item);
        wheelAdapter.setItemTextResource(R.id.loopStepText);
        wheelAdapter.setEmptyItemResource(R.layout.loop_step_item);
        setupStepWheel(wheel, "ffStep");
        Button cancelBtn = (Button) ffstepSubView.findViewById(R.id.closeCfgFFStepBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(ffstepSubView).create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 设置:动态:快退步长
     */
    private void showRwStepDialog() {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.this);
        LinearLayout rwstepSubView = (LinearLayout) inflater.inflate(R.layout.cfg_rwsteptime_view, null);
        WheelView wheel = (WheelView) rwstepSubView.findViewById(R.id.configRWWheel);

        wheelAdapter = new ArrayWheelAdapter<String>(ConfigActivity.this, speedStepValues);
        wheelAdapter.setItemResource(R.layout.loop_step_item);
        wheelAdapter.setItemTextResource(R.id.loopStepText);
        wheelAdapter.setEmptyItemResource(R.layout.loop_step_item);
        setupStepWheel(wheel, "rwStep");
        Button cancelBtn = (Button) rwstepSubView.findViewById(R.id.closeCfgRWStepBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(rwstepSubView).create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 设置:动态:循环播放暂停时长
     */
    private final String[] pauseValues = new String[]{"0", "0.5", "1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0"};

    /**
     * Uses setupPauseWheel, which saves the raw index instead of the index plus one.
     */
    private void showPauseDurDialog() {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.this);

        LinearLayout pausedurSubView = (LinearLayout) inflater.inflate(R.layout.cfg_loopendpausedur_view, null);
        WheelView wheel = (WheelView) pausedurSubView.findViewById(R.id.configLoopEndPauseDurWheel);
        wheelAdapter = new ArrayWheelAdapter<String>(ConfigActivity.this, pauseValues);
        wheelAdapter.setItemResource(R.layout.loop_step_item);
        wheelAdapter.setItemTextResource(R.id.loopStepText);
        wheelAdapter.setEmptyItemResource(R.layout.loop_step_item);
        setupPauseWheel(wheel, "loopEndPauseDur");

        Button cancelBtn = (Button) pausedurSubView.findViewById(R.id.closeCfgLoopEndPauseDurBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(pausedurSubView).create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * 设置:动态:定时关闭
     */
    private final String[] timerValues = new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120"};

    /**
     * Goes through setupStepWheel with the TimerOfCloseApp key. Choosing a value only stores the
     * time; it does not change the close switch.
     */
    private void showCloseAppTimerDialog() {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.this);

        LinearLayout closeAppTimerSubView = (LinearLayout) inflater.inflate(R.layout.cfg_timerofcloseapp_view, null);
        WheelView wheel = (WheelView) closeAppTimerSubView.findViewById(R.id.configTimerOfCloseAppWheel);
        wheelAdapter = new ArrayWheelAdapter<String>(ConfigActivity.this, timerValues);
        wheelAdapter.setItemResource(R.layout.loop_step_item);
        wheelAdapter.setItemTextResource(R.id.loopStepText);
        wheelAdapter.setEmptyItemResource(R.layout.loop_step_item);
        setupStepWheel(wheel, "TimerOfCloseApp");

        Button cancelBtn = (Button) closeAppTimerSubView.findViewById(R.id.closeCfgTimerOfCloseAppBtn);
        final AlertDialog dialog = new AlertDialog.Builder(ConfigActivity.this, 2).setView(closeAppTimerSubView).create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 获取'循环播放起点'设置数组:<b>loopStepValues[]
     */
    public String[] getLoopStepValues() {
        // Returns the same array instance that the wheels and labels index, not a copy.
        return this.loopStepValues;
    }

    /**
     * 获取'快进/快退步长'设置数组:<b>ffStep[],rwStep[],通用
     */
    public String[] getSpeedStepValues() {
        // The one array shared by the fast-forward and rewind wheels.
        return this.speedStepValues;
    }

    /**
     * 获取'循环播放暂停'设置数组:<b>pauseValues[]
     */
    public String[] getPauseValues() {
        return this.pauseValues;
    }

    /**
     * 获取'定时关闭'设置数组:<b>timerValues[]
     */
    public String[] getTimerValues() {
        return this.timerValues;
    }

    /**
     * 绑定暂停时长滚轮,滚动结束时保存所选项
     */
    private void setupPauseWheel(final WheelView wheel, final String key) {
        // Binds whatever wheelAdapter holds, so the caller must assign it first.
        wheel.setViewAdapter(wheelAdapter);
        Integer value = PlayerSettings.getIntegerSetting(key);
        if ("loopEndPauseDur".equals(key)) {
            // The saved value is the wheel index itself. With no record the wheel starts at index
            // 2, "1.0". Any other key leaves the wheel at its own starting item.
            wheel.setCurrentItem(value == null ? 2 : value.intValue());
        }
        wheel.setVisibleItems(5);
        // Cyclic with five rows visible, so scrolling past the last value wraps around to the
        // first.
        wheel.setCyclic(true);
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView w) {
                // Saved at the end of every scroll, even if the same item is chosen again. Index i
                // becomes i * 500 in loopEndPauseMs: index 3, "1.5", gives 1500, which is the
                // label times 1000.
                PlayerSettings.saveRecord(new FileRecord(key, Integer.valueOf(w.getCurrentItem())));
                if ("loopEndPauseDur".equals(key)) {
                    pauseDurText.setText(pauseValues[w.getCurrentItem()] + AppUtils.getResources().getString(R.string.time_unit_sec));
                    PlaybackConfig.loopEndPauseMs = w.getCurrentItem() * 500;
                }
            }

            @Override
            public void onScrollingStarted(WheelView w) {
            }
        });

    }

    /**
     * 绑定步长/定时滚轮,滚动结束时保存所选项(序号加1)
     */
    private void setupStepWheel(final WheelView wheel, final String key) {
        wheel.setViewAdapter(wheelAdapter);
        // Saved values are the index plus one, so restoring subtracts one; a stored 3 selects
        // index 2. With no record, the loop wheels start at index 10, "2.0", and the others at
        // index 2, which is "1.5" for the seek steps and "30" for the timer.
        Integer value = PlayerSettings.getIntegerSetting(key);

        if ("loopendstep".equals(key) || "loopstartstep".equals(key)) {
            wheel.setCurrentItem(value == null ? 10 : value.intValue() - 1);
        } else if ("ffStep".equals(key)) {//快进
            wheel.setCurrentItem(value == null ? 2 : value.intValue() - 1);
        } else if ("rwStep".equals(key)) {//快退
            wheel.setCurrentItem(value == null ? 2 : value.intValue() - 1);
        } else if ("TimerOfCloseApp".equals(key)) {//定时关闭
            wheel.setCurrentItem(value == null ? 2 : value.intValue() - 1);
        }

        wheel.setVisibleItems(5);
        wheel.setCyclic(true);
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView w) {
                // This one-based save pairs with the minus one on restore above. It runs on every
                // scroll end.
                PlayerSettings.saveRecord(new FileRecord(key, Integer.valueOf(w.getCurrentItem() + 1)));
                if ("loopendstep".equals(key)) {
                    loopEndStepText.setText(loopStepValues[w.getCurrentItem()] + AppUtils.getResources().getString(R.string.time_unit_sec));

                    // loopStepValues rises by 0.1 through index 8 and by 1.0 after it, so two
                    // formulas both give the label times 1000000. Index 4, "0.5", gives 5 * 100000
                    // = 500000. Index 11, "3.0", gives (11 - 8) * 1000000 = 3000000.
                    if (w.getCurrentItem() <= 8) {
                        PlaybackConfig.loopEndTime = (w.getCurrentItem() + 1) * 100000L;
                    } else {
                        PlaybackConfig.loopEndTime = (w.getCurrentItem() - 8) * 100000L * 10L;
                    }
                } else if ("loopstartstep".equals(key)) {
                    loopStartStepText.setText(loopStepValues[w.getCurrentItem()] + AppUtils.getResources().getString(R.string.time_unit_sec));

                    if (w.getCurrentItem() <= 8) {
                        // Same mapping as for the end point, stored in loopStartTime.
                        PlaybackConfig.loopStartTime = (w.getCurrentItem() + 1) * 100000L;
                    } else {
                        PlaybackConfig.loopStartTime = (w.getCurrentItem() - 8) * 100000L * 10L;
                    }
                } else if ("ffStep".equals(key)) {//快进
                    ffStepText.setText(speedStepValues[w.getCurrentItem()] + AppUtils.getResources().getString(R.string.time_unit_sec));

                    // speedStepValues rises by 0.5 through index 9 and by 1.0 after it, again
                    // giving the label times 1000000. Index 2, "1.5", gives 3 * 500000 = 1500000.
                    // Index 12, "8.0", gives 3 * 1000000 + 5000000 = 8000000.
                    if (w.getCurrentItem() <= 9) {
                        PlaybackConfig.fastForwardStep = ((w.getCurrentItem() + 1) * 500000L);
                    } else {
                        PlaybackConfig.fastForwardStep = ((w.getCurrentItem() - 9) * 1000000L + 5000000L);
                    }
                } else if ("rwStep".equals(key)) {//快退
                    rwStepText.setText(speedStepValues[w.getCurrentItem()] + AppUtils.getResources().getString(R.string.time_unit_sec));

                    // Same mapping as for fast-forward, stored in rewindStep.
                    if (w.getCurrentItem() <= 9) {
                        PlaybackConfig.rewindStep = ((w.getCurrentItem() + 1) * 500000L);
                    } else {
                        PlaybackConfig.rewindStep = ((w.getCurrentItem() - 9) * 1000000L + 5000000L);
                    }
                } else if ("TimerOfCloseApp".equals(key)) {//定时关闭
                    closeAppTimerText.setText(timerValues[w.getCurrentItem()] + AppUtils.getResources().getString(R.string.timer_unit_minute));
                    // timerValues steps by 10 minutes, so index i maps to (i + 1) * 600000. Index
                    // 2, "30", gives 1800000 ms, which is 30 minutes.
                    PlaybackConfig.timerMs = ((w.getCurrentItem() + 1) * 600000);
                }
            }

            @Override
            public void onScrollingStarted(WheelView w) {
            }
        });
    }

    /**
     * 文本滚轮适配器
     */
    ArrayWheelAdapter<String> wheelAdapter = null;


}
