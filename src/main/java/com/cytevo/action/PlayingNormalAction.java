/*
 * Sends command 1 to LocalPlaybackService when the play button is pressed during normal playback;
 * the service acts on the code, and parameters are ignored.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

/**
 * The play button while a song plays: pauses it.
 */
public class PlayingNormalAction extends ActionHandler {
    public PlayingNormalAction(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        service.handleCommand(1);
    }
}
