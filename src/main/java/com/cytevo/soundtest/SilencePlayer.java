/*
 * Plays the silence2.amr asset in a loop on the music stream through a MediaPlayer. play and pause
 * do nothing when no player was created. The constructor does all setup, including prepare, so
 * play can start playback directly.
 */
package com.cytevo.soundtest;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class SilencePlayer {
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private final String tag = SilencePlayer.class.getSimpleName();
    private final String huaweiBrand = "HUAWEI";

    public SilencePlayer() {
        AssetManager assetManager = ThisApplication.getAppContext().getAssets();

        try {
            audioManager = (AudioManager) ThisApplication.getAppContext().
                    getSystemService(Context.AUDIO_SERVICE);
            // Writes the music stream volume back at its current level; flag 0 requests no volume
            // UI.
            int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);

            AssetFileDescriptor afd = assetManager.openFd("silence2.amr");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
            // closed here.
            afd.close();
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
        } catch (IOException ex) {
            // The error is only printed. If it came from opening the asset, mediaPlayer stays
            // null, and play and pause do nothing.
            ex.printStackTrace();
        }
    }

    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            // Pauses only while the player is actually playing.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }
}
