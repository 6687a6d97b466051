/*
 * Sets PlayerSettings.reviewLoaded to true and only then sends command 0. The flag is written
 * first, so it is already in place when the service handles the command.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.PlayerSettings;

import java.util.Map;

/**
 * The play button with nothing playing: plays the current song.
 */
public class StoppedNormalAction extends ActionHandler {
    public StoppedNormalAction(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        PlayerSettings.reviewLoaded = true;
        service.handleCommand(0);
    }
}
