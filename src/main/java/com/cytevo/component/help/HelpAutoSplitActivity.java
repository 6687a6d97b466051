/*
 * Help page for auto-split; HelpPageActivity supplies the layout, the back button and the
 * animation.
 */
package com.cytevo.component.help;

import com.cytevo.soundtest.R;

public class HelpAutoSplitActivity extends HelpPageActivity {
	@Override
	protected int getTextId() {
		return R.string.help_text_autoSplit;
	}
}
