/*
 * Moves playback to the next track through the service's playback control each time handle() runs;
 * the parameter map is never read.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

public class NextTrackActionHandler extends ActionHandler {
    public NextTrackActionHandler(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        service.getPlaybackControl().skipToNext();
    }
}
