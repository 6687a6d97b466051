/*
 * Help page for finding audio files; all behaviour comes from HelpPageActivity.
 */
package com.cytevo.component.help;

import com.cytevo.soundtest.R;

public class HelpFindAudioFilesActivity extends HelpPageActivity {
	@Override
	protected int getTextId() {
		return R.string.help_text_findAudio;
	}
}
