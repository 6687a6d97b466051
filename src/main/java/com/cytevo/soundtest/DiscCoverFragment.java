/*
 * Shows the album cover of what is playing. In simulate mode the art comes from the current
 * track's group, otherwise from the current local song. In both cases MusicLibrary is asked first,
 * with extraction from the audio file on disk as the fallback. The picture is chosen once, in
 * onCreateView, so it reflects the service's state at that moment.
 */
package com.cytevo.soundtest;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.soundtest.util.AppUtils;

import java.io.File;

public class DiscCoverFragment extends Fragment implements Handler.Callback {

    /** The centre tab last shown in each mode: 0 cover, 1 wave, 2 lyrics. */
    public static int originalTabIndex;
    public static int simulateTabIndex;

    private View rootView;
    private ImageView coverView;
    private Handler handler;

    @Override
    public boolean handleMessage(Message msg) {

        // Returning false lets the Handler's own handleMessage run after this callback, so no
        // message is acted on here.
        return false;
    }

    public DiscCoverFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the main looper and uses this fragment as its callback.
        handler = new Handler(getActivity().getMainLooper(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.disc_view, container, false);
        coverView = (ImageView) rootView.findViewById(R.id.discCoverImageView);

        Bitmap albumArt = null;
        if (PlayerSettings.getCurrentMode() == PlayerSettings.MODE_SIMULATE) {

            if (LocalPlaybackService.currentTrack != null) {
                // When the group has an original album id of 0 and a path, the library is searched
                // for the song at that path; otherwise the group itself is passed for art lookup.
                albumArt = MusicLibrary.loadAlbumArt(LocalPlaybackService.currentTrack.getGroup() != null &&
                        LocalPlaybackService.currentTrack.getGroup().getOriginalAlbumId() == 0 &&
                        LocalPlaybackService.currentTrack.getGroup().getPath() != null ?
                        MusicLibrary.findSongByPath(LocalPlaybackService.currentTrack.getGroup().getPath()) :
                        LocalPlaybackService.currentTrack.getGroup());

                if (albumArt == null) {
                    // The file fallback runs only when there is a group with a path. If extraction
                    // also yields nothing, the image view keeps what the layout set.
                    if (LocalPlaybackService.currentTrack.getGroup() != null &&
                            LocalPlaybackService.currentTrack.getGroup().getPath() != null) {

                        albumArt = AppUtils.extractCover(new File(LocalPlaybackService.currentTrack.getGroup().getPath()));
                        if (albumArt != null) {
                            coverView.setImageBitmap(albumArt);
                        }
                    }
                } else {
                    coverView.setImageBitmap(albumArt);
                }
            }
        } else {

            if (LocalPlaybackService.currentLocalSong != null) {
                // Makes the same choice as in simulate mode, applied to the current local song.
                albumArt = MusicLibrary.loadAlbumArt(LocalPlaybackService.currentLocalSong.getOriginalAlbumId() == 0 &&
                        LocalPlaybackService.currentLocalSong.getPath() != null ?
                        MusicLibrary.findSongByPath(LocalPlaybackService.currentLocalSong.getPath()) :
                        LocalPlaybackService.currentLocalSong);

                // Cases: art is found, so the else branch shows it; art is missing and there is a
                // path, so the file is read; art is missing with no path, so the else branch
                // passes null to setImageBitmap.
                if (albumArt == null && LocalPlaybackService.currentLocalSong.getPath() != null) {
                    albumArt = AppUtils.extractCover(new File(LocalPlaybackService.currentLocalSong.getPath()));
                    if (albumArt != null) {
                        coverView.setImageBitmap(albumArt);
                    }
                } else {
                    coverView.setImageBitmap(albumArt);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
