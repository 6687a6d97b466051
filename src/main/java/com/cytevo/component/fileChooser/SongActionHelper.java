/*
 * Holds song actions shared by the file chooser screens: a detail dialog for a song, or for a
 * looped sentence and its song. It also has two ways of ending the calling activity with
 * RESULT_OK, one asking for simulate mode and one carrying the chosen song's fields as
 * "toPlaySong." extras. Dialog text is built from string resources plus the song's values, and
 * each dialog has a single button that only closes it.
 */
package com.cytevo.component.fileChooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.util.AppUtils;

public class SongActionHelper {
	private static Activity currentActivity;
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	public static void setCurrentActivity(Activity currentActivity) {
		SongActionHelper.currentActivity = currentActivity;
	}
    /**
     * Sets the result before finish so the caller receives to_play_mode; no song data is sent.
     */
    public static void finishWithSimulateMode(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("to_play_mode", PlayerSettings.MODE_SIMULATE);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
  	/**
  	 * Lines appear in the order title, album, artist, duration, path, each ending in a newline;
  	 * the duration goes through TimeFormatter.formatMillis with false as its flag.
  	 */
  	public static void showSongDetail(FileInfoBase song, Activity activity) {    
        StringBuffer text = new StringBuffer();
        // An artist that is null or the literal "<unknown>" is shown as R.string.unknown. The path
        // line uses getPath(), the same value playSong sends as "toPlaySong.data".
        text.append(AppUtils.getResources().getString(R.string.detailofsong_title_songname)).append(song.getTitle())
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_album)).append(song.getAlbumName())
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_artist)).append((song.getArtist() != null && !"<unknown>".equals(song.getArtist()))?song.getArtist():AppUtils.getResources().getString(R.string.unknown))
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_duration)).append(TimeFormatter.formatMillis(Long.valueOf(song.getDuration()).longValue(), false))
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_path)).append(song.getPath())
            .append("\n");
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(AppUtils.getResources().getString(R.string.detailofsong));
        dialog.setMessage(text);
        dialog.setPositiveButton(AppUtils.getResources().getString(R.string.positiveButton_text), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

	/**
	 * Lists the sentence path and loop bounds first, then the song's album, title, artist,
	 * duration and path; album comes before title here, unlike showSongDetail.
	 */
	public static void showSentenceDetail(SentenceItem sentence, Activity activity) {    
        StringBuffer text = new StringBuffer();
        // Loop bounds are multiplied by 1000 before formatMicros, so they are taken as
        // milliseconds: a loop start of 1500 becomes 1500000 microseconds, and the L suffix makes
        // the product long.
        text.append(AppUtils.getResources().getString(R.string.detailofsentence_title_sentenceName)).append(sentence.getPath()).append("\n")
        	.append(AppUtils.getResources().getString(R.string.detailofsentence_title_loopstart)).append(TimeFormatter.formatMicros(sentence.getLoopStart()*1000L, true))
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsentence_title_loopend)).append(TimeFormatter.formatMicros(sentence.getLoopEnd()*1000L, true))
        	.append("\n");
        	// sentence.getSong() must not be null, since the lines below call its getters
        	// directly.
        	FileInfoBase song = sentence.getSong();
        // Unlike showSongDetail, a missing or "<unknown>" artist is replaced by a fixed string
        // literal rather than R.string.unknown.
        text.append(AppUtils.getResources().getString(R.string.detailofsong_title_album)).append(song.getAlbumName())
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_songname)).append(song.getTitle())
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_artist)).append((song.getArtist() != null && !"<unknown>".equals(song.getArtist()))?song.getArtist():"<\u672a\u77e5>")
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_duration)).append(TimeFormatter.formatMillis(Long.valueOf(song.getDuration()).longValue(), false))
        	.append("\n").append(AppUtils.getResources().getString(R.string.detailofsong_title_path)).append(song.getPath())
            .append("\n");
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(AppUtils.getResources().getString(R.string.detailofsong));
        dialog.setMessage(text);
        dialog.setPositiveButton(AppUtils.getResources().getString(R.string.positiveButton_text), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

	// 把要播放的歌曲信息作为结果返回给调用方并关闭当前Activity
	public static void playSong(FileInfoBase song, Activity activity) {
        Intent intent = new Intent();
        // Each field goes under its own "toPlaySong." key, with getPath as "toPlaySong.data". The
        // receiver must read the same key names and types, because the putExtra overload is chosen
        // by each getter's return type.
        intent.putExtra("toPlaySong.albumName", song.getAlbumName());
        intent.putExtra("toPlaySong.album_id", song.getAlbumId());
        intent.putExtra("toPlaySong.artist", song.getArtist());
        intent.putExtra("toPlaySong.song_id", song.getSongId());
        intent.putExtra("toPlaySong.title", song.getTitle());
        intent.putExtra("toPlaySong.duration", song.getDuration());
        intent.putExtra("toPlaySong.displayName", song.getDisplayName());
        intent.putExtra("toPlaySong.track", song.getTrack());
        intent.putExtra("toPlaySong.data", song.getPath());
        intent.putExtra("toPlaySong.originalAlbum_id", song.getOriginalAlbumId());
        intent.putExtra("toPlaySong.originalSong_id", song.getOriginalSongId());
        // setResult must come before finish for the result to reach the caller.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
    
}
