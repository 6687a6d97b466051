/*
 * Keeps the player screen's buttons in step with playback by switching each one between enabled
 * and disabled, and dimming or greying it when disabled. It also drives the three tab buttons, the
 * play and repeat-read buttons, and the loop-mode button. The loop mode lives in static fields, so
 * every instance shares it. setSingleLoopMode stores the current mode and initLoopButton puts it
 * back, so those two calls are meant to run in that order. The play-button state methods need
 * setFragmentMap to have been called first. The command-byte helpers fill a byte list without
 * touching any button.
 */
package com.cytevo.soundtest;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.cytevo.action.ActionHandler;
import com.cytevo.action.PausedNormalAction;
import com.cytevo.action.PausedReviewAction;
import com.cytevo.action.PlayingNormalAction;
import com.cytevo.action.PlayingReviewAction;
import com.cytevo.action.StoppedNormalAction;
import com.cytevo.action.StoppedReviewAction;
import com.cytevo.soundtest.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 播放器按钮状态管理类
 * 功能：统一管理播放器各类按钮的状态（启用/禁用/默认）及UI表现
 * 核心职责：
 * - 控制各功能按钮的启用/禁用状态
 * - 维护循环模式（列表循环/单曲循环/随机播放）的状态与切换
 * - 设置速度按钮、导航按钮、标签按钮的交互状态
 * - 处理播放状态对应的播放按钮更新
 */
public class PlayerButtonsUi {

    /**
     * Static, so all instances read and change one value; it indexes loopDrawables directly, so it
     * must stay within 0..2.
     */
    public static int loopMode;       // 循环模式标识（0：列表循环；1：单曲循环；2：随机播放）
    /**
     * Written only by setSingleLoopMode and read back by initLoopButton, so it holds the mode that
     * was active before single-loop was forced.
     */
    public static int savedLoopMode;             // 保存的循环模式，用于恢复设置

    private MainActivity activity;  // Activity引用，用于获取按钮控件
    /**
     * Keys are the simple class names of the action classes; the set*ButtonState methods look up
     * handlers here, so this must be set before any of them runs.
     */
    private Map<String, ActionHandler> fragmentMap = null;

    /**
     * Read from the application context when the instance is built, so that context must already
     * exist before construction.
     */
    private Resources resources = ThisApplication.getAppContext().getResources();   // 应用的Resources对象，用于获取字符串、图片等资源
    /**
     * The array order matches the loopMode values, and both switchLoopMode and setSingleLoopMode
     * pick the button background by indexing this array with loopMode.
     */
    private Drawable[] loopDrawables = {  // 循环模式按钮图标
            resources.getDrawable(R.drawable.list_loop_btn_xml), // 列表循环
            resources.getDrawable(R.drawable.single_loop_btn_xml), // 单曲循环
            resources.getDrawable(R.drawable.list_random_btn_xml)  // 随机播放
    };
    /**
     * The three tab backgrounds stay null until saveTabBackgrounds first runs;
     * restoreTabBackgrounds and updateTabButtons call it lazily when any of them is still null.
     */
    private Drawable toDiscBackground ;           // 唱片按钮默认背景
    private Drawable toShapeBackground ;  // 波形按钮默认背景
    private Drawable toWordsBackground ;            // 歌词按钮默认背景
    /**
     * Static, so it can be read without an instance; it returns the shared mode value.
     */
    public static int getLoopMode(){
        return loopMode;
    }
    /**
     * 空构造函数（默认初始化）
     */
    public PlayerButtonsUi() {
    }
    /**
     * 构造函数
     * @param activity 关联的Activity实例，用于访问UI控件
     */
    public PlayerButtonsUi(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 禁用快进/快退按钮
     */
    public void disableSpeedButtons() {
        // Disabled image buttons are dimmed by setting the background alpha to 100 out of 255, and
        // the enable methods set it back to 255; the same pair of values is used throughout this
        // class.
        activity.ffButton.setEnabled(false);
        activity.rewindButton.setEnabled(false);
        activity.ffButton.getBackground().setAlpha(100);
        activity.rewindButton.getBackground().setAlpha(100);
    }

    /**
     * 禁用循环按钮并降低透明度
     */
    public void disableRepeatButton() {
        activity.orderButton.setEnabled(false);
        activity.orderButton.getBackground().setAlpha(100);
    }

    /**
     * 启用循环按钮并恢复透明度
     */
    public void enableRepeatButton() {
        activity.orderButton.setEnabled(true);
        activity.orderButton.getBackground().setAlpha(255);
        // A loop drawable dimmed while another mode was shown comes back undimmed.
        for (Drawable loopDrawable : loopDrawables) loopDrawable.setAlpha(255);
    }

    /**
     * 禁用循环起止点调整按钮
     */
    public void disableLoopAdjustButtons() {
        // All four start/end adjust buttons always change together; enableLoopAdjustButtons is the
        // exact mirror.
        activity.loopStartAddButton.setEnabled(false);
        activity.loopStartMinusButton.setEnabled(false);
        activity.loopEndAddButton.setEnabled(false);
        activity.loopEndMinusButton.setEnabled(false);
        activity.loopStartAddButton.getBackground().setAlpha(100);
        activity.loopStartMinusButton.getBackground().setAlpha(100);
        activity.loopEndAddButton.getBackground().setAlpha(100);
        activity.loopEndMinusButton.getBackground().setAlpha(100);
    }

    public void enableLoopAdjustButtons() {
        activity.loopStartAddButton.setEnabled(true);
        activity.loopStartMinusButton.setEnabled(true);
        activity.loopEndAddButton.setEnabled(true);
        activity.loopEndMinusButton.setEnabled(true);
        activity.loopStartAddButton.getBackground().setAlpha(255);
        activity.loopStartMinusButton.getBackground().setAlpha(255);
        activity.loopEndAddButton.getBackground().setAlpha(255);
        activity.loopEndMinusButton.getBackground().setAlpha(255);
    }

    /**
     * 禁用跟读按钮
     */
    public void disableTextButton() {
        activity.repeatReadButton.setEnabled(false);
        // Text buttons show their disabled state through a grey text colour instead of background
        // alpha.
        activity.repeatReadButton.setTextColor(Color.rgb(0x70, 0x70, 0x70));
    }

    /**
     * 启用跟读按钮
     */
    public void enableTextButton() {
        activity.repeatReadButton.setEnabled(true);
        activity.repeatReadButton.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
    }

    /**
     * 禁用A点重复按钮
     */
    public void disableFavButton() {
        activity.repeatAButton.setEnabled(false);
        activity.repeatAButton.getBackground().setAlpha(100);
    }

    /**
     * 启用A点重复按钮
     */
    public void enableFavButton() {
        activity.repeatAButton.setEnabled(true);
        activity.repeatAButton.getBackground().setAlpha(255);
    }

    public void saveTabBackgrounds() {
        // Stores references to whatever drawables the buttons hold at call time, so the saved look
        // is the one present at the first save.
        toDiscBackground = activity.toDiscButton.getBackground();
        toShapeBackground = activity.toShapeButton.getBackground();
        toWordsBackground = activity.toWordsButton.getBackground();
    }
    public void restoreTabBackgrounds() {
        // Saves first if any reference is missing, so the restore never puts a null background on
        // a button.
        if(toDiscBackground==null || toShapeBackground==null || toWordsBackground==null){
            saveTabBackgrounds();
        }
        activity.toDiscButton.setBackground(toDiscBackground);
        activity.toShapeButton.setBackground(toShapeBackground);
        activity.toWordsButton.setBackground(toWordsBackground);
    }
    /**
     * 歌词按钮
     */
    public void enableWordsButton() {
        activity.toWordsButton.setEnabled(true);
        activity.toWordsButton.getBackground().setAlpha(255);
    }


    public void disableWordsButton() {
        activity.toWordsButton.setEnabled(false);
        activity.toWordsButton.getBackground().setAlpha(100);
    }
    /**
     * 波形按钮
     */
    public void enableShapeButton() {
        activity.toShapeButton.setEnabled(true);
        activity.toShapeButton.getBackground().setAlpha(255);
    }

    public void disableShapeButton() {
        activity.toShapeButton.setEnabled(false);
        activity.toShapeButton.getBackground().setAlpha(100);
    }

    /**
     * 唱片按钮
     */
    public void enableDiscButton() {
        activity.toDiscButton.setEnabled(true);
        activity.toDiscButton.getBackground().setAlpha(255);
    }

    public void disableDiscButton() {
        activity.toDiscButton.setEnabled(false);
        activity.toDiscButton.getBackground().setAlpha(100);
    }
    // 生成指令字节列表
    protected List<Byte> buildCommandList(byte[] textData) {
        // PlayerSettings.fillDataBytes fills the empty list first, and fillCommandBytes then
        // inserts at positions 8..15, so the list must already hold at least eight bytes by then.
        List<Byte> bytes = new ArrayList<>();
        PlayerSettings.fillDataBytes(bytes);
        fillCommandBytes(bytes);
        return bytes;
    }

    /**
     * 重置所有按钮状态到默认状态
     */
    public void resetButtons() {
        // Puts every button back into its default layout. setSingleLoopMode runs inside this
        // reset, so the current loop mode is saved before single-loop is forced; calling the reset
        // twice without initLoopButton in between leaves 1 as the saved mode.
        setCollectPassText();
        resetRepeatReadButton();
        disableTextButton();
        disableLoopAdjustButtons();
        disableCompareButton();
        disableFavButton();
        enablePlayButtons();
        enableNavButtons();
        enableFollowReadButton();
        setSingleLoopMode();
        disableShapeButton();
    }
    /**
     * 更新三个tab按钮状态
     * @param tab 当前点击的tab按钮
     */
    public void updateTabButtons(Button tab) {
        // Captures the unhighlighted backgrounds before any tab gets a "now" drawable, if they
        // were not saved already.
        if(toDiscBackground==null || toShapeBackground==null || toWordsBackground==null){
            saveTabBackgrounds();
        }
        // The tapped tab gets its highlighted resource and the other tabs get their saved
        // backgrounds back. The words tab is restored only while it is enabled, so a disabled
        // words button keeps its current background.
        if (tab.getId() == R.id.toDiscShowBtn) {
            activity.toDiscButton.setBackgroundResource(R.drawable.todiscshow_btn_now);
            activity.toShapeButton.setBackground(toShapeBackground);
            if (activity.toWordsButton.isEnabled() == true)
                activity.toWordsButton.setBackground(toWordsBackground);
        } else if (tab.getId() == R.id.toShapeShowBtn) {
            activity.toDiscButton.setBackground(toDiscBackground);
            activity.toShapeButton.setBackgroundResource(R.drawable.toshapeshow_btn_now);
            if (activity.toWordsButton.isEnabled() == true)
                activity.toWordsButton.setBackground(toWordsBackground);
        } else if (tab.getId() == R.id.toWordsShowBtn) {
            activity.toDiscButton.setBackground(toDiscBackground);
            activity.toShapeButton.setBackground(toShapeBackground);
            activity.toWordsButton.setBackgroundResource(R.drawable.tolrcshow_btn_now);
        }
    }


    /** 在数据列表的第8~15位插入指令字节 */
    public void fillCommandBytes(List<Byte> data) {
        // Each add shifts later elements right, so inserting in ascending order puts these eight
        // bytes at 8..15 and moves whatever was at index 8 onward to 16 and up. The byte casts
        // keep only the low 8 bits of each value. A list shorter than 8 makes the first add throw
        // IndexOutOfBoundsException.
        data.add(8, (byte)(AppUtils.getSum()));
        data.add(9, (byte)(AppUtils.getUnitTimesFive()));
        data.add(10, (byte) 41);
        data.add(11, (byte)(AppUtils.getSpanMinus1()));
        data.add(12, (byte)(AppUtils.getUnitPlus2()));
        data.add(13, (byte)(AppUtils.getUnitTimesFivePlus8()));
        data.add(14, (byte)(AppUtils.getUnitTimesFivePlus2()));
        data.add(15, (byte)(AppUtils.getSpan()));
    }

    public void setFragmentMap(Map<String, ActionHandler> fragmentMap) {
        this.fragmentMap = fragmentMap;
    }

    /**
     * 初始化按钮并恢复保存的循环模式
     */
    public void initLoopButton() {
        // Re-enables the speed button, the default collect text and the shape tab, then restores
        // the mode that setSingleLoopMode saved.
        enableSpeedLabel();                   // 启用速度按钮
        setCollectText();                    // 重置采集句子按钮文本
        enableShapeButton();                        // 启用波形按钮
        loopMode = savedLoopMode;             // 恢复保存的循环模式
        activity.orderButton.setBackground(loopDrawables[loopMode]);        // 更新循环按钮背景为当前循环模式对应的图标
    }

    /** 切换循环模式（列表循环→单曲循环→随机播放→列表循环…） */
    public void switchLoopMode() {
        // 该模式下固定为单曲循环
        if(PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {
            // In this mode the mode is set to 1 whatever it was before, and the icon comes from a
            // newly fetched drawable rather than the loopDrawables entry.
            activity.orderButton.setBackground(resources.getDrawable(R.drawable.single_loop_btn_xml));
            loopMode=1;
        }else{
            // Cycles through the three modes, for example 2 becomes (2 + 1) % 3 = 0, which is list
            // loop again.
            loopMode = (loopMode + 1) % loopDrawables.length;
            activity.orderButton.setBackground(loopDrawables[loopMode]);
        }
    }

    /** 设置为单曲循环模式并更新按钮背景 */
    public void setSingleLoopMode() {
        // The save has to come before the overwrite; otherwise the previous mode would be lost.
        savedLoopMode = loopMode;
        loopMode = 1;
        activity.orderButton.setBackground(loopDrawables[loopMode]);            // 更新循环按钮背景为当前循环模式对应的图标
    }

    /**
     * 禁用扫描按钮
     */
    public void disableScanButton() {
        activity.scanButton.setEnabled(false);
        activity.scanButton.setTextColor(Color.GRAY);
    }

    /**
     * 启用扫描按钮
     */
    public void enableScanButton() {
        activity.scanButton.setEnabled(true);
        activity.scanButton.setTextColor(Color.rgb(51, 181, 228));
    }

    /**
     * 设置为播放状态的按钮状态
     */
    public void setPlayingButtonState() {
        // The tags carry the current icon resource id and the handlers for the normal and review
        // modes, looked up by simple class name. A name missing from fragmentMap stores null as
        // the tag.
        activity.playButton.setBackgroundResource(R.drawable.play_pause_btn_pause_xml);
        activity.playButton.setTag(R.id.play_btn_bg_rid, R.drawable.play_pause_btn_pause_xml);
        activity.playButton.setTag(R.id.play_mode_normal, fragmentMap.get(PlayingNormalAction.class.getSimpleName()));
        activity.playButton.setTag(R.id.play_mode_review, fragmentMap.get(PlayingReviewAction.class.getSimpleName()));
    }

    /**
     * 设置为暂停状态的按钮状态
     */
    public void setPausedButtonState() {
        // Uses the same play icon as the stopped state; only the two handler tags set here tell
        // paused and stopped apart.
        activity.playButton.setBackgroundResource(R.drawable.play_pause_btn_play_xml);
        activity.playButton.setTag(R.id.play_btn_bg_rid, R.drawable.play_pause_btn_play_xml);
        activity.playButton.setTag(R.id.play_mode_normal, fragmentMap.get(PausedNormalAction.class.getSimpleName()));
        activity.playButton.setTag(R.id.play_mode_review, fragmentMap.get(PausedReviewAction.class.getSimpleName()));
    }

    /**
     * 设置为停止状态的按钮状态
     */
    public void setStoppedButtonState() {
        activity.playButton.setBackgroundResource(R.drawable.play_pause_btn_play_xml);
        activity.playButton.setTag(R.id.play_btn_bg_rid, R.drawable.play_pause_btn_play_xml);
        activity.playButton.setTag(R.id.play_mode_normal, fragmentMap.get(StoppedNormalAction.class.getSimpleName()));
        activity.playButton.setTag(R.id.play_mode_review, fragmentMap.get(StoppedReviewAction.class.getSimpleName()));
    }

    /**
     * 设置跟读按钮为默认状态
     */
    public void setRepeatReadButtonDefault() {
        // Clearing the tag to null marks that no play/pause icon is shown; resetRepeatReadButton
        // performs exactly the same three steps.
        activity.repeatReadButton.setText(R.string.btn_repeatRead);
        activity.repeatReadButton.setBackgroundResource(R.drawable.btn_default_bg_unp);
        activity.repeatReadButton.setTag(R.id.repeatread_btn_bg_rid, null);
    }
    /**
     * 重置跟读按钮
     */
    public void resetRepeatReadButton() {
        activity.repeatReadButton.setText(R.string.btn_repeatRead);
        activity.repeatReadButton.setBackgroundResource(R.drawable.btn_default_bg_unp);
        activity.repeatReadButton.setTag(R.id.repeatread_btn_bg_rid, null);
    }

    /**
     * 设置跟读按钮为暂停图标
     */
    public void setRepeatReadButtonPaused() {
        // The text is emptied so that only the pause icon shows, and the tag records that icon's
        // resource id.
        activity.repeatReadButton.setText("");
        activity.repeatReadButton.setBackgroundResource(R.drawable.play_pause_btn_pause_xml);
        activity.repeatReadButton.setTag(R.id.repeatread_btn_bg_rid, R.drawable.play_pause_btn_pause_xml);
    }

    /**
     * 启用采集句子按钮
     */
    public void enableSentenceButton() {
        activity.collectButton.setEnabled(true);
        activity.collectButton.setTextColor(Color.rgb(255, 118, 45));
    }

    /**
     * 禁用采集句子按钮
     */
    public void disableSentenceButton() {
        activity.collectButton.setEnabled(false);
        activity.collectButton.setTextColor(Color.rgb(144, 144, 144));
    }

    /**
     * 禁用速度按钮
     */
    public void disableSpeedLabel() {
        activity.speedButton.setEnabled(false);
        activity.speedButton.setTextColor(Color.rgb(144, 144, 144));
    }

    /**
     * 启用速度按钮
     */
    public void enableSpeedLabel() {
        activity.speedButton.setEnabled(true);
        activity.speedButton.setTextColor(Color.rgb(255, 255, 255));
    }

    /**
     * 设置采集句子按钮为"跳过"文本
     */
    public void setCollectPassText() {
        // This also re-enables the collect button, so a button that disableSentenceButton switched
        // off becomes active again.
        activity.collectButton.setEnabled(true);
        activity.collectButton.setText(resources.getString(R.string.btn_collectionSentence_pass));
        activity.collectButton.setTextColor(Color.rgb(255, 118, 45));
    }

    /**
     * 设置采集句子按钮为默认文本
     */
    public void setCollectText() {
        activity.collectButton.setEnabled(true);
        activity.collectButton.setText(resources.getString(R.string.btn_collectionSentence));
        activity.collectButton.setTextColor(Color.rgb(255, 118, 45));
    }

    /**
     * 启用跟读功能按钮
     */
    public void enableFollowReadButton() {
        activity.followReadButton.setEnabled(true);
        activity.followReadButton.setTextColor(Color.rgb(255, 255, 255));
    }

    /**
     * 禁用跟读功能按钮
     */
    public void disableFollowReadButton() {
        activity.followReadButton.setEnabled(false);
        activity.followReadButton.setTextColor(Color.rgb(0x70, 0x70, 0x70));
    }

    /**
     * 启用对比按钮
     */
    public void enableCompareButton() {
        activity.compareButton.setEnabled(true);
        activity.compareButton.setTextColor(Color.rgb(255, 255, 255));
    }

    /**
     * 禁用对比按钮
     */
    public void disableCompareButton() {
        activity.compareButton.setEnabled(false);
        activity.compareButton.setTextColor(Color.rgb(0x70, 0x70, 0x70));

    }

    /**
     * 启用前进/后退按钮
     */
    public void enableNavButtons() {
        // Counterpart of disableNavButtons; resetButtons calls it so the previous and next buttons
        // always start enabled.
        activity.prevButton.setEnabled(true);
        activity.nextButton.setEnabled(true);
        activity.prevButton.getBackground().setAlpha(255);
        activity.nextButton.getBackground().setAlpha(255);
    }

    /**
     * 禁用前进/后退按钮
     */
    public void disableNavButtons() {
        activity.prevButton.setEnabled(false);
        activity.nextButton.setEnabled(false);
        activity.prevButton.getBackground().setAlpha(100);
        activity.nextButton.getBackground().setAlpha(100);
    }

    /**
     * 启用快进/快退按钮
     */
    public void enablePlayButtons() {
        // Despite its name, this enables the fast-forward and rewind pair and undoes exactly what
        // disableSpeedButtons sets.
        activity.ffButton.setEnabled(true);
        activity.rewindButton.setEnabled(true);
        activity.ffButton.getBackground().setAlpha(255);
        activity.rewindButton.getBackground().setAlpha(255);
    }

}
