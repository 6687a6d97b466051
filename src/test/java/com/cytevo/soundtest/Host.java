/*
 * Stands in for the device around the tests. It points file browsing at this run's external
 * storage, installs a synthetic microphone, grants permissions, registers the media content
 * provider, and binds the playback service to the player activity. The static service and
 * playerController fields carry one running app between startPlayer, restartPlayer and restartApp,
 * so startPlayer must come first. Helpers then drive the UI: menu taps rows in the popup list,
 * started builds activities from recorded intents, and waitUntil and idle run the main looper.
 * writeWav and storage create the songs and lyric files that the tests load.
 */
package com.cytevo.soundtest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cytevo.component.fileChooser.FileBrowser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import mediastore.MediaStoreProvider;

/**
 * The Android host's part for the start launcher and the tests: the media store, the granted
 * permissions, the bound playback service and the activities that startActivity* asks for.
 */
public final class Host {
    /** The playback service the player binds. */
    public static LocalPlaybackService service;
    /**
     * Kept so that restartPlayer and restartApp can close the same activity that startPlayer
     * opened.
     */
    private static ActivityController<MainActivity> playerController;

    private Host() {
    }

    /** Starts the player as the launcher would and returns it once its service is bound. */
    public static MainActivity startPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        // Each run has its own storage folder here, while the class that read it stays loaded.
        FileBrowser.externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The microphone source is installed before the player exists, so any recorder it creates
        // reads the tone from the start.
        microphone();
        // Permissions are granted before setup, so the player's startup permission checks already
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        return bindServiceAndStartPlayer();
    }

    private static MainActivity bindServiceAndStartPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        // The service's binder is registered for its component name. When the player binds to
        // LocalPlaybackService, it gets this service, which has been created ahead of time.
        service = Robolectric.buildService(LocalPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocalPlaybackService.class), service.onBind(null));
        playerController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the queued service connection and startup messages, so the returned player is
        // already bound.
        idle();
        return playerController.get();
    }

    /** Opens the player's menu and taps the row with the given title. */
    public static void menu(MainActivity player, String title) {
        player.findViewById(R.id.menuBtn).performClick();
        idle();
        android.widget.ListView rows = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        // A ListView creates its row views only once it is laid out; without this call
        // getChildCount() stays 0 and every lookup fails.
        layOut(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView text = rows.getChildAt(i).findViewById(R.id.menuItemTextView);
            if (title.equals(text.getText().toString())) {
                // The row gets a real touch and not performClick, because a ListView reports item
                // clicks through its own touch handling.
                tap(rows.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** Bytes the microphone has handed to the app. */
    public static volatile long microphoneBytes;

    /** The microphone: a quiet 300 Hz tone at 44.1 kHz, 16-bit mono, paced in real time. */
    public static void microphone() {
        microphoneBytes = 0;
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            // The frame counter persists across reads, so the sine continues from one buffer to
            // the next without a jump.
            private long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Two bytes per 16-bit sample. For an odd size the last byte is left unwritten.
                int frames = size / 2;
                for (int i = 0; i < frames; i++, frame++) {
                    short sample = (short) (3000 * Math.sin(frame * 2 * Math.PI * 300 / 44100));
                    // Samples are written low byte first (little-endian), the order in which
                    // Android's PCM 16-bit buffers are read.
                    data[offset + 2 * i] = (byte) sample;
                    data[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                try {
                    // Sleeping for the audio's duration makes recording run in real time. For
                    // example, 4410 frames sleep 100 ms.
                    Thread.sleep(frames * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 and adds nothing to microphoneBytes.
                    return 0;
                }
                microphoneBytes += frames * 2;
                return frames * 2;
            }
        });
    }

    /** Closes the player and starts it again, as a user's next start would. */
    public static MainActivity restartPlayer() {
        // Only the activity is recreated, so the service and its static playback state carry over.
        playerController.pause().stop().destroy();
        playerController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return playerController.get();
    }

    /**
     * Closes the player and its service and starts them again, as the next start of the app
     * would: a new service, nothing playing.
     */
    public static MainActivity restartApp() {
        playerController.pause().stop().destroy();
        idle();
        // The service and its static fields are cleared before rebinding, because static state
        // outlives the service object and would otherwise leak into the new start.
        service.handleCommand(4);
        service.onDestroy();
        LocalPlaybackService.playState = 0;
        LocalPlaybackService.currentTrack = null;
        LocalPlaybackService.currentLocalSong = null;
        return bindServiceAndStartPlayer();
    }

    /** Builds the activity of the given class that the caller last asked to start. */
    public static <T extends Activity> T started(Activity caller, Class<T> type) {
        Intent intent;
        // Discards started intents for other classes until one for the given class turns up. If
        // none does, the loop ends with intent null, and that null is passed on to buildActivity.
        do {
            intent = shadowOf(caller).getNextStartedActivity();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands the finished activity's result back to the caller that started it for a result. */
    public static void returnResult(Activity caller, Activity finished, int requestCode) {
        // The result code and intent come from the finished activity's shadow, as set by its
        // setResult.
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Lets the players' clocks run, handling the main thread's messages, until the condition holds. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) {
        // Each round sleeps 25 ms of real time, so background player threads progress, then
        // advances the main looper's clock by 25 ms. After 200 rounds, about 5 s, it fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        // The condition is checked once more after the last round, so one that turns true on the
        // final step still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * Runs only messages already due on the main looper; it does not move the clock forward.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the player shows in its centre. */
    public static Object centre(MainActivity player) {
        return player.getFragmentManager().findFragmentById(R.id.centerFrame);
    }

    /** Lays the view out 480 px wide and tall enough for all its rows. */
    public static void layOut(View view) {
        // AT_MOST 3000 px lets a list size itself to its content, while 3000 caps its height and,
        // with it, how many rows get created.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, 3000);
    }

    /** A finger tap: down and up on the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up event comes 50 ms after the down event, short enough to count as a tap and not a
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /**
     * Creates missing parent folders but not the file itself, so callers can write to the returned
     * path straight away.
     */
    public static File storage(String relative) {
        File file = new File(Environment.getExternalStorageDirectory(), relative);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Writes a 16-bit mono 8 kHz WAV of the given length (a quiet tone). */
    public static File writeWav(String relative, int millis) throws IOException {
        return writeWav(relative, millis, 8000, 1);
    }

    /** Writes a 16-bit WAV of the given length, rate and channels (a quiet tone). */
    public static File writeWav(String relative, int millis, int rate, int channels) throws IOException {
        File file = storage(relative);
        // For example, 10000 ms at 8000 Hz in mono gives 80000 frames and 160000 data bytes, for a
        // file of 160044 bytes.
        int frames = rate * millis / 1000;
        int bytes = frames * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: the remaining 36 header bytes plus
        // the data.
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        wav.put("data".getBytes()).putInt(bytes);
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                // Every channel of a frame gets the same 440 Hz sample.
                wav.putShort((short) (1000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }
}
