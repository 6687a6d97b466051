/*
 * Shows a full-screen guide mask over two button positions passed in the starting intent, and
 * closes on a tap on the root layout. When the activity is destroyed, it updates a persisted count
 * of how often the mask has been shown. The count is stored as a record keyed by a fixed path.
 */
package com.cytevo.soundtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.cytevo.component.fileChooser.FileRecord;

public class MaskTipsActivity extends Activity {

	private int[] handleBtnPosition;
	private int[] repeatBtnPosition;

	/**
	 * Used only when no count exists yet, so the first stored value is 1.
	 */
	private void recordFirstShow() {
		FileRecord record = new FileRecord();
		record.setPath("timesOfShowGuideMask");
		record.setState(1);
		PlayerSettings.insertRecord(record);
	}
	
	/**
	 * Writes the previous count plus one back under the same key; for example, 3 becomes 4. A null
	 * count writes nothing.
	 */
	private void incrementShowCount(Integer timesOfShow) {
		if (timesOfShow ==null) return;
		timesOfShow = timesOfShow + 1;
		FileRecord record = new FileRecord();
		record.setPath("timesOfShowGuideMask");
		record.setState(timesOfShow);
		PlayerSettings.saveRecord(record);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maskface);
		ActivityStack.addActivity(this);
		Intent intent = this.getIntent();
		handleBtnPosition = intent.getIntArrayExtra("handlefaceBtnPosition");
		repeatBtnPosition = intent.getIntArrayExtra("repeateReadBtnPosition");
		GuideView maskView = new GuideView(MaskTipsActivity.this);
		maskView.setTipsPosition(handleBtnPosition, R.drawable.handleface_guide, repeatBtnPosition, R.drawable.repeat_guide);
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.rootView);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(maskView);

		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MaskTipsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Counting here records the show whenever the activity is destroyed, whether it was closed
		// by a tap or not.
		Integer times = PlayerSettings.getIntegerSetting("timesOfShowGuideMask");
		if (times == null) {
			recordFirstShow();
		} else {
			incrementShowCount(times);
		}
		super.onDestroy();
	}

}
