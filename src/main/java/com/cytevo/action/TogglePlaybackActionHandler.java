/*
 * Toggles the service's playback between playing and paused through its playback control on every
 * handle() call; the parameter map is never read.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

public class TogglePlaybackActionHandler extends ActionHandler {
    public TogglePlaybackActionHandler(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        service.getPlaybackControl().togglePlayback();
    }
}
