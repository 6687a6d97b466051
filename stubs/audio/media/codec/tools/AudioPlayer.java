/*
 * Stand-in for the audio codec tools' AudioPlayer (no registry serves the library): one shared
 * player backed by Android's MediaPlayer, made anew once the previous one is released.
 */
package audio.media.codec.tools;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioPlayer {
    private static AudioPlayer instance;
    private final MediaPlayer player = new MediaPlayer();
    private boolean released;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null || instance.released) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void prepare() throws IOException {
        player.prepare();
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return !released && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    public void release() {
        released = true;
        player.release();
    }
}
