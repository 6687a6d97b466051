package com.cytevo.soundtest;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The player screen: the player bar, the title, the centre tabs and the menu.
 */
public class MainActivity extends Activity {

    public Button playButton;
    public Button prevButton;
    public Button nextButton;
    public Button ffButton;
    public Button rewindButton;
    public Button orderButton;
    public Button repeatAButton;
    public Button loopStartAddButton;
    public Button loopStartMinusButton;
    public Button loopEndAddButton;
    public Button loopEndMinusButton;
    public Button repeatReadButton;
    public Button collectButton;
    public Button speedButton;
    public Button followReadButton;
    public Button compareButton;
    public Button scanButton;
    public Button toDiscButton;
    public Button toShapeButton;
    public Button toWordsButton;
    private Button menuButton;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        ActivityStack.addActivity(this);
        bindViews();
    }

    private void bindViews() {
        playButton = findViewById(R.id.playBtn);
        prevButton = findViewById(R.id.prevBtn);
        nextButton = findViewById(R.id.nextBtn);
        ffButton = findViewById(R.id.ffBtn);
        rewindButton = findViewById(R.id.rewindBtn);
        orderButton = findViewById(R.id.orderBtn);
        repeatAButton = findViewById(R.id.repeatABtn);
        loopStartAddButton = findViewById(R.id.loopStartAddBtn);
        loopStartMinusButton = findViewById(R.id.loopStartMinusBtn);
        loopEndAddButton = findViewById(R.id.loopEndAddBtn);
        loopEndMinusButton = findViewById(R.id.loopEndMinusBtn);
        repeatReadButton = findViewById(R.id.repeatReadBtn);
        collectButton = findViewById(R.id.collectBtn);
        speedButton = findViewById(R.id.speedBtn);
        followReadButton = findViewById(R.id.followReadBtn);
        compareButton = findViewById(R.id.compareBtn);
        scanButton = findViewById(R.id.scanBtn);
        toDiscButton = findViewById(R.id.toDiscShowBtn);
        toShapeButton = findViewById(R.id.toShapeShowBtn);
        toWordsButton = findViewById(R.id.toWordsShowBtn);
        menuButton = findViewById(R.id.menuBtn);
        titleTextView = findViewById(R.id.titleTextView);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }
}
