package com.cytevo.soundtest;

import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * The host's part of media sessions, which Robolectric leaves out: a controller's transport
 * controls reach the app's session callback, on the session's handler, as the system would.
 */
public final class SessionHost {
    private static MediaSession.Callback callback;
    private static Handler handler;

    private SessionHost() {
    }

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
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class TransportControls {
        @Implementation
        protected void play() {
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
            post(() -> callback.onSeekTo(position));
        }
    }
}
