/*
 * Shows and updates a media-style notification for the playback service and turns its button taps
 * back into transport commands. The constructor connects a MediaControllerCompat to the service's
 * session token and builds one broadcast PendingIntent per button. start() takes the controller's
 * current metadata and state, registers the controller callback and this receiver, and moves the
 * service to the foreground; from then on the callback rebuilds and reposts the notification on
 * each metadata or state change. onReceive maps each button broadcast to a transport control call,
 * and stop() undoes start(), which also happens when playback reaches the stopped or none state.
 */
package com.cytevo.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.ThisApplication;

public class MediaNotificationManager extends BroadcastReceiver {
    /**
     * Public static flag that onReceive sets true whenever one of the six handled button actions
     * arrives; onReceive only ever sets it true.
     */
    public static boolean commandReceived=false;
    /**
     * Intent actions for the notification buttons; the filter in start() and the branches in
     * onReceive must use these same strings.
     */
    private static final String PAUSE_ACTION="com.example.repeator.pause";
    private static final String PLAY_ACTION="com.example.repeator.play";
    private static final String PREV_ACTION="com.example.repeator.prev";
    private static final String NEXT_ACTION="com.example.repeator.next";
    private static final String FF_ACTION="com.example.repeator.fastf";
    private static final String REWIND_ACTION="com.example.repeator.rewind";
    private static final String STOP_ACTION="com.example.repeator.stop";

    private static final String MUSIC_CHANNEL_ID="com.example.soundtest.audiolooper.MUSIC_CHANNEL_ID";

    /**
     * One id for startForeground, notify and cancel, so each rebuild replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID=412;

    private final LocalPlaybackService service;
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat controller;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Latest state and metadata from the controller; buildNotification returns null while either
     * of them is null.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    private final NotificationManager notificationManager;

    private final PendingIntent pausePendingIntent;
    private final PendingIntent playPendingIntent;
    private final PendingIntent prevPendingIntent;
    private final PendingIntent nextPendingIntent;
    private final PendingIntent fastForwardPendingIntent;
    private final PendingIntent rewindPendingIntent;
    private final PendingIntent stopPendingIntent;

    /**
     * True only between a start() that posted a notification and the next stop(); it gates
     * callback registration in updateSession and the timing branch of updatePlaybackTiming.
     */
    private boolean foregroundStarted = false;

    public MediaNotificationManager(LocalPlaybackService service) {
        this.service = service;
        // Runs before notificationManager is assigned, which works because updateSession only
        // needs the service and the static session token.
        updateSession();

        this.notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = this.service.getPackageName();

        // All seven broadcasts share request code 100 but differ in action, so the system keeps
        // them as separate PendingIntents; setPackage limits delivery to this app, and
        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same action.
        pausePendingIntent = PendingIntent.getBroadcast (this.service, 100, new Intent(PAUSE_ACTION).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        playPendingIntent = PendingIntent.getBroadcast (this.service, 100, new Intent(PLAY_ACTION).setPackage(pkg),PendingIntent.FLAG_CANCEL_CURRENT);
        prevPendingIntent = PendingIntent.getBroadcast (this.service, 100, new Intent(PREV_ACTION).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        nextPendingIntent = PendingIntent.getBroadcast (this.service, 100, new Intent(NEXT_ACTION).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        fastForwardPendingIntent = PendingIntent.getBroadcast (this.service, 100, new Intent(FF_ACTION).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        rewindPendingIntent = PendingIntent.getBroadcast (this.service, 100, new Intent(REWIND_ACTION).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        stopPendingIntent = PendingIntent.getBroadcast (this.service, 100, new Intent(STOP_ACTION).setPackage(pkg),PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears notifications already posted by this app before a new one is shown.
        notificationManager.cancelAll();
    }



    /**
     * Opens MainActivity when the notification body is tapped; FLAG_ACTIVITY_SINGLE_TOP reuses the
     * activity if it is already on top instead of stacking a second copy.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(service, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(service, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    /**
     * Delivers session changes only while registered, which start() does and stop() undoes.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    // Stored first so buildNotification sees the new metadata; a null result, when
                    // no playback state is known yet, posts nothing.
                    MediaNotificationManager.this.metadata = metadata;
                    Notification notification = buildNotification();
                    if (notification != null)
                        notificationManager.notify(NOTIFICATION_ID, notification);
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    MediaNotificationManager.this.playbackState = state;
                    // Stopped or none ends the foreground notification through stop(); every other
                    // state, such as playing, paused or buffering, reposts it.
                    if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                            state.getState() == PlaybackStateCompat.STATE_NONE) {
                        stop();
                    } else {
                        Notification notification = buildNotification();
                        if (notification != null)
                            notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }

                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    // When the session goes away, the service's current token is fetched again so
                    // a new session gets a fresh controller.
                    updateSession();
                }
            };

    /**
     * Adds the play/pause button: pause while the state is playing, play in every other state,
     * each with its own PendingIntent; buildNotification has already checked that playbackState is
     * non-null.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder){
        String label;
        int icon;
        PendingIntent intent;
        if(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING){
            label = ThisApplication.getAppContext().getString(R.string.menu_pause);
            icon = android.R.drawable.ic_media_pause;
            intent = pausePendingIntent;
        }else{
            label = ThisApplication.getAppContext().getString(R.string.menu_play);
            icon = android.R.drawable.ic_media_play;
            intent = playPendingIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Sets the elapsed-time display and the ongoing flag. With no state or outside the foreground
     * it calls stopForeground(true) and returns with the builder untouched; start() builds its
     * first notification before setting foregroundStarted, so that first build takes this branch.
     */
    private void updatePlaybackTiming(NotificationCompat.Builder builder){
        if(playbackState == null
                || !foregroundStarted){
            service.stopForeground(true);
            return;
        }
        if(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && LocalPlaybackService.playState==1002
                && playbackState.getPosition()>=0){
            // The start time is now minus position / 1000; a position of 5000 subtracts 5 from the
            // current millisecond clock.
            builder.setWhen(System.currentTimeMillis() - playbackState.getPosition()/ 1000L)
                    .setShowWhen(true)
                    .setUsesChronometer(true);
        }else{
            builder.setWhen(0).
                    setShowWhen(false).setUsesChronometer(false);
        }
        //Set here if the notification is ongoing or not
        builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING || playbackState.getState() == PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Rebinds the controller only when there is no token yet or the service reports a different
     * one, so repeated calls with the same token change nothing.
     */
    private void updateSession() {
        MediaSessionCompat.Token newToken = LocalPlaybackService.getSessionToken();

        if (sessionToken == null || !sessionToken.equals(newToken)){
            // Detaches the callback from the old controller so that controller stops delivering
            // events once replaced.
            if (controller != null) controller.unregisterCallback(controllerCallback);

            sessionToken = newToken;
            try {
                controller = new MediaControllerCompat(service, sessionToken);
            }
            catch (RemoteException exception) {
                // On RemoteException the trace is printed and controller keeps its earlier value.
                exception.printStackTrace();
            }
            transportControls = controller.getTransportControls();
            // Registers on the new controller only when already in the foreground; otherwise
            // start() registers it later.
            if (foregroundStarted) controller.registerCallback(controllerCallback);
        }
    }

    /**
     * Returns null until both metadata and playback state are known. Buttons are added in the
     * order previous, play/pause, next, and each outer button only when the state's action bitmask
     * allows it.
     */
    private Notification buildNotification() {
        if (metadata == null || playbackState == null) return null;
        // On Android O and later the channel must exist before a notification can be shown on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, MUSIC_CHANNEL_ID);

        // If getActions() lacks ACTION_SKIP_TO_PREVIOUS, no previous button is added and
        // play/pause becomes action 0.
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            String label = ThisApplication.getAppContext().getString(R.string.playPrevSong);
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, label, prevPendingIntent));
        }

        addPlayPauseAction(builder);

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT ) != 0) {
            String label = ThisApplication.getAppContext().getString(R.string.playNextSong);
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, label, nextPendingIntent));
        }

        MediaDescriptionCompat description = metadata.getDescription();

        // Art comes from the current local song; when none loads, the app's notification icon is
        // decoded and used as the large icon.
        Bitmap albumArt = MusicLibrary.loadAlbumArt(LocalPlaybackService.currentLocalSong);
        if(albumArt == null)
            albumArt = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_notification);
        Uri artUri = description.getIconUri();
        if (artUri != null) {
            String artUrl = artUri.toString();
        }

        // The compact view shows action index 1, which is play/pause when the previous button was
        // added ahead of it; the cancel button sends the stop broadcast.
        android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(1)
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopPendingIntent)
                .setMediaSession(sessionToken);

        // setUsesChronometer(true) here is only a default that updatePlaybackTiming may switch
        // off, so that call has to stay last before build().
        builder.setStyle(style)
                .setColor(Color.argb(80, 56, 138, 252))
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(true)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(albumArt);

        if (controller != null) {
            Bundle extras = controller.getExtras();
        }

        updatePlaybackTiming(builder);
        return builder.build();
    }

    /**
     * Creates the channel once; later calls find it by id and do nothing.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createChannel() {
        if (notificationManager.getNotificationChannel(MUSIC_CHANNEL_ID) == null) {
            // The user-visible name of the channel.
            CharSequence name = service.getString(R.string.notification_channel);
            // The user-visible description of the channel.
            String description = service.getString(R.string.notification_channel_description);
            // Low importance makes notifications on this channel silent.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel =
                    new NotificationChannel(MUSIC_CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Does nothing when already in the foreground. Metadata and state are read straight from the
     * controller because the callback is not yet registered to supply them.
     */
    public void start() {
        if (!foregroundStarted) {
            this.metadata = controller.getMetadata();
            this.playbackState = controller.getPlaybackState();
            Notification notification = buildNotification();
            // The callback, the button receiver and the foreground state are set up only when
            // there is a notification; if metadata or state is still missing, nothing is
            // registered and a later start() tries again.
            if (notification != null) {
                controller.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(NEXT_ACTION);
                filter.addAction(PAUSE_ACTION);
                filter.addAction(PLAY_ACTION);
                filter.addAction(PREV_ACTION);
                filter.addAction(FF_ACTION);
                filter.addAction(REWIND_ACTION);
                filter.addAction(STOP_ACTION);
                service.registerReceiver(this, filter);

                // startForeground posts the notification under NOTIFICATION_ID and keeps the
                // service running in the foreground.
                service.startForeground(NOTIFICATION_ID, notification);
                foregroundStarted = true;
            }
        }
    }

    /**
     * Undoes start(); outside the foreground it does nothing, so a second call has no effect.
     */
    public void stop() {
        if (foregroundStarted) {
            // Cleared first so updateSession and updatePlaybackTiming see the stopped state from
            // here on.
            foregroundStarted = false;
            controller.unregisterCallback(controllerCallback);
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered; that exception is caught and ignored, and stopForeground still runs.
            try {
                notificationManager.cancel(NOTIFICATION_ID);
                service.unregisterReceiver(this);
            }
            catch (IllegalArgumentException ex) {
            }
            service.stopForeground(true);
        }
    }

    /**
     * Handles the broadcasts registered in start(); each handled action sets commandReceived and
     * forwards to the matching transport control. STOP_ACTION is in the filter but matches no
     * branch, so it changes nothing here.
     */
    @Override
    public void onReceive (Context context, Intent intent) {
        String action = intent.getAction();

               if (PAUSE_ACTION.equals (action)) {
               commandReceived = true;
               transportControls.pause();
        } else if (PLAY_ACTION.equals (action)) {
               commandReceived = true;
               transportControls.play();
        } else if (PREV_ACTION.equals (action)) {
               commandReceived = true;
               transportControls.skipToPrevious();
        } else if (NEXT_ACTION.equals (action)) {
               commandReceived = true;
               transportControls.skipToNext();
        } else if (FF_ACTION.equals (action)) {
               commandReceived = true;
               transportControls.fastForward();
        } else if (REWIND_ACTION.equals (action)) {
               commandReceived = true;
               transportControls.rewind();
        }
    }
}
