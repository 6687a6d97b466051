/*
 * Shows the help menu: a back button that closes the page and six touchable rows, each opening its
 * own help activity with a slide animation. Each row has its own LayoutTouchListener. It darkens
 * the row while pressed, restores the cbackground drawable when the touch ends or drifts away, and
 * on release picks the page by comparing view ids. The activity adds itself to ActivityStack on
 * create and removes itself on destroy.
 */
package com.cytevo.component.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cytevo.soundtest.ActivityStack;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.state.PlaybackState;
import com.cytevo.soundtest.util.AppUtils;

public class HelpActivity extends Activity {
    private Button backButton;
    private LinearLayout downloadLayout;
    private LinearLayout howStartLayout;
    private LinearLayout howLrcLayout;
    private LinearLayout findAudioLayout;
    private LinearLayout autoSplitLayout;
    private LinearLayout imitateLayout;
    /**
     * Set on every touch-down by any row's listener, so it holds the most recently pressed row.
     */
    private View lastTouchedView;

    @Override
    public void finish() {
        super.finish();
        // The exit slide runs opposite to the slide used when a help page is opened.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
        ActivityStack.addActivity(HelpActivity.this);
        this.backButton = (Button) findViewById(R.id.help2mainBtn);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.downloadLayout = (LinearLayout) findViewById(R.id.helpDownloadBtn);
        // The download guide row shows only when the language is zh; GONE also frees its space in
        // the layout.
        if (!"zh".equals(AppUtils.getLanguage())) {
            this.downloadLayout.setVisibility(View.GONE);
        }
        this.howStartLayout = (LinearLayout) findViewById(R.id.helpHowStartBtn);
        this.howLrcLayout = (LinearLayout) findViewById(R.id.helpHowLrcBtn);
        this.findAudioLayout = (LinearLayout) findViewById(R.id.helpFindAudioBtn);
        this.autoSplitLayout = (LinearLayout) findViewById(R.id.helpAutoSplitBtn);
        this.imitateLayout = (LinearLayout) findViewById(R.id.helpImitateBtn);

        // Each row gets its own listener, so down positions stay separate and each row is tied to
        // the page it opens.
        this.downloadLayout.setOnTouchListener(new LayoutTouchListener(this.downloadLayout));
        this.howStartLayout.setOnTouchListener(new LayoutTouchListener(this.howStartLayout));
        this.howLrcLayout.setOnTouchListener(new LayoutTouchListener(this.howLrcLayout));
        this.findAudioLayout.setOnTouchListener(new LayoutTouchListener(this.findAudioLayout));
        this.autoSplitLayout.setOnTouchListener(new LayoutTouchListener(this.autoSplitLayout));
        this.imitateLayout.setOnTouchListener(new LayoutTouchListener(this.imitateLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate, so the stack entry is dropped when this page is
        // destroyed.
        ActivityStack.removeActivity(HelpActivity.this);
    }

    private void openDownloadGuide() {
        Intent intent = new Intent(this, HelpDownloadUserGuideActivity.class);
        startActivity(intent);
        // Each open method starts its page and then slides it in from the right while this page
        // slides out to the left.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    private void openHowToStart() {
        Intent intent = new Intent(this, HelpHowToStartActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    private void openSyncLrc() {
        Intent intent = new Intent(this, HelpSyncLrcActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    private void openFindAudio() {
        Intent intent = new Intent(this, HelpFindAudioFilesActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    private void openAutoSplit() {
        Intent intent = new Intent(this, HelpAutoSplitActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    private void openImitate() {
        Intent intent = new Intent(this, HelpImitateActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left);
    }

    private class LayoutTouchListener implements View.OnTouchListener {
        private LinearLayout layout;
        /**
         * Touch-down coordinates relative to the row, used to measure drift during moves.
         */
        private int downX;
        private int downY;

        LayoutTouchListener(LinearLayout layout) {
            this.layout = layout;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // On release the normal background comes back first, then the id chain picks the page;
            // if no id matches, nothing opens.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackground(AppUtils.getResources().getDrawable(R.drawable.cbackground));

                if (this.layout != null && this.layout.getId() == downloadLayout.getId()) {
                    openDownloadGuide();
                } else if (this.layout != null && this.layout.getId() == howStartLayout.getId()) {
                    openHowToStart();
                } else if (this.layout != null && this.layout.getId() == howLrcLayout.getId()) {
                    openSyncLrc();
                } else if (this.layout != null && this.layout.getId() == findAudioLayout.getId()) {
                    openFindAudio();
                } else if (this.layout != null && this.layout.getId() == autoSplitLayout.getId()) {
                    openAutoSplit();
                } else if (this.layout != null && this.layout.getId() == imitateLayout.getId()) {
                    openImitate();
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Down records the start point and falls through to the dark highlight at the end.
                lastTouchedView = v;
                this.downX = x;
                this.downY = y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Offset from the down point; Math.abs below drops its sign.
                int relX = this.downX - x;
                int relY = this.downY - y;
                // A move of at least PlaybackState.touchDistance / 4 pixels on either axis drops
                // the highlight. Smaller moves fall through and keep it.
                if ((Math.abs(relX) >= (PlaybackState.touchDistance >> 2)) || (Math.abs(relY) >= (PlaybackState.touchDistance >> 2))) {
                    v.setBackground(AppUtils.getResources().getDrawable(R.drawable.cbackground));
                    return true;
                }
            } else {
                // Other actions, such as cancel, restore the normal background.
                v.setBackground(AppUtils.getResources().getDrawable(R.drawable.cbackground));
                return true;
            }
            // Reached on down and on moves that stay inside the threshold, so the row stays dark
            // while the finger stays near.
            v.setBackgroundColor(Color.DKGRAY);
            // Returning true consumes the gesture, so this row keeps receiving the move and up
            // events that follow.
            return true;
        }
    }
}
