/*
 * Checks that the playback notification's Pause, Play, Next and Previous actions reach the player,
 * and that audio focus loss and gain, and the headphone-unplug broadcast, pause and resume it. Two
 * 20 s songs go into the playlist so that Next and Previous have somewhere to go, and neither song
 * ends during the test. action() finds a button by title on the newest notification and sends its
 * PendingIntent, the way a tap on it would.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.component.fileChooser.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static Notification.Action action(String title) {
        NotificationManager manager = (NotificationManager) Host.service.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Falls back to the service's foreground notification when the notification manager has
        // recorded none.
        Notification notification = shown.isEmpty() ? shadowOf(Host.service).getLastForegroundNotification() : shown.get(shown.size() - 1);
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) return action;
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void notificationButtonsFocusLossAndUnplugReachThePlayer() throws Exception {
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            paths[i] = Host.writeWav("Music/s" + (i + 1) + ".wav", 20000).getAbsolutePath();
        }
        Host.startPlayer();
        for (String path : paths) PlaylistManager.savePlaylist(MusicLibrary.findSongByPath(path));
        Host.service.playLocalSong(MusicLibrary.findSongByPath(paths[0]), false);
        Host.idle();

        action("Pause").actionIntent.send();
        Host.idle();
        assertEquals(1001, LocalPlaybackService.playState);
        action("Play").actionIntent.send();
        Host.idle();
        assertEquals(1002, LocalPlaybackService.playState);
        action("Next").actionIntent.send();
        Host.idle();
        // Titles are the file names without their extension, so s1.wav plays as s1.
        assertEquals("s2", LocalPlaybackService.currentLocalSong.getTitle());
        action("Previous").actionIntent.send();
        Host.idle();
        assertEquals("s1", LocalPlaybackService.currentLocalSong.getTitle());

        // Previous restarts playback, so the test waits until playState reads 1002 again before it
        // takes focus away.
        Host.waitUntil(() -> LocalPlaybackService.playState == 1002);
        AudioManager audio = (AudioManager) Host.service.getSystemService(Context.AUDIO_SERVICE);
        // The focus listener is the one from the service's latest focus request, so focus is lost
        // and regained through the service's own handler.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.idle();
        assertEquals(1001, LocalPlaybackService.playState);

        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle();
        assertEquals(1002, LocalPlaybackService.playState);
        Host.service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertEquals(1001, LocalPlaybackService.playState);
    }
}
