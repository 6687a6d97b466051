/*
 * Switches between playing and paused through the service's playback control on each handle()
 * call; the parameter map is never read.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

public class PlayPauseActionHandler extends ActionHandler {
    public PlayPauseActionHandler(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        service.getPlaybackControl().togglePlayback();
    }
}
