/*
 * Robolectric shadows that carry media-session traffic between the app's session and its
 * controllers. Session records the callback and handler given to setCallback, along with the last
 * metadata and playback state. Each new Controller joins a shared list and receives those last
 * values, and later changes are pushed to every listed controller. TransportControls posts each
 * call to the recorded callback. All of this lives in static fields shared by every session and
 * controller in the process, so the last session to set a callback receives every controller's
 * commands.
 */
package com.cytevo.soundtest;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of media sessions, which Robolectric leaves out: a controller's transport
 * controls reach the app's session callback, on the session's handler, and the session's metadata
 * and playback state reach its controllers, as the system would.
 */
public final class SessionHost {
    /**
     * Set by setCallback; while it is null, post drops every transport call.
     */
    private static MediaSession.Callback callback;
    private static Handler handler;
    /**
     * The last values the session published, replayed to controllers created afterwards.
     */
    private static MediaMetadata metadata;
    private static PlaybackState state;
    private static final List<Controller> controllers = new ArrayList<>();

    private SessionHost() {
    }

    /**
     * Runs the call later on the session's handler, or on the main looper when setCallback gave
     * none, so tests see the effect only after that looper runs.
     */
    private static void post(Runnable call) {
        if (callback != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(call);
        }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler h) {
            callback = cb;
            handler = h;
        }

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            metadata = value;
            // Iterates over a copy, so a listener that builds a new controller, which adds itself
            // to the list, does not upset the loop.
            for (Controller controller : new ArrayList<>(controllers)) controller.executeOnMetadataChanged(value);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState value) {
            state = value;
            for (Controller controller : new ArrayList<>(controllers)) controller.executeOnPlaybackStateChanged(value);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // Joining the list and then taking the stored values means a controller made after the
            // session already reports its current metadata and state.
            super.__constructor__(context, token);
            controllers.add(this);
            setMetadata(metadata);
            setPlaybackState(state);
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class TransportControls {
        @Implementation
        protected void play() {
            // The lambda reads callback when it runs, so it reaches whichever callback is set at
            // that time.
            post(() -> callback.onPlay());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            post(() -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void pause() {
            post(() -> callback.onPause());
        }

        @Implementation
        protected void stop() {
            post(() -> callback.onStop());
        }

        @Implementation
        protected void skipToNext() {
            post(() -> callback.onSkipToNext());
        }

        @Implementation
        protected void skipToPrevious() {
            post(() -> callback.onSkipToPrevious());
        }

        @Implementation
        protected void fastForward() {
            post(() -> callback.onFastForward());
        }

        @Implementation
        protected void rewind() {
            post(() -> callback.onRewind());
        }

        @Implementation
        protected void seekTo(long position) {
            // The position is passed unchanged to onSeekTo.
            post(() -> callback.onSeekTo(position));
        }
    }
}
