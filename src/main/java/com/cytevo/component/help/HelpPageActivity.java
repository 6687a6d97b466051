/*
 * Base of the help pages. onCreate builds the shared layout and fills its text from the subclass's
 * string resource, parsed as HTML. The back button only calls finish, whose override adds the
 * slide-out animation. The page registers with ActivityStack on create and leaves it on destroy,
 * so a finish-all can reach it.
 */
package com.cytevo.component.help;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.cytevo.soundtest.ActivityStack;
import com.cytevo.soundtest.R;

/**
 * A help page in the shape of HelpHowToStartActivity: a back button and the page's text.
 */
public abstract class HelpPageActivity extends Activity {

	/** The string resource of the page's text, in simple HTML. */
	protected abstract int getTextId();

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help_page);
		ActivityStack.addActivity(this);
		findViewById(R.id.helpPage2HelpBtn).setOnClickListener(v -> finish());
		((TextView) findViewById(R.id.helpPageText)).setText(Html.fromHtml(getString(getTextId())));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.removeActivity(this);
	}
}
