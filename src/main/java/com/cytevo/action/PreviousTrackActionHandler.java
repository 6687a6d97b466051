/*
 * Moves playback to the previous track through the service's playback control on each handle()
 * call; the parameter map is never read.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

public class PreviousTrackActionHandler extends ActionHandler {
    public PreviousTrackActionHandler(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        service.getPlaybackControl().skipToPrevious();
    }
}
