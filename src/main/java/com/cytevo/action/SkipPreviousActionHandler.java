/*
 * Skips to the previous track through the service's playback control whenever handle() runs,
 * ignoring every entry of the parameter map.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

public class SkipPreviousActionHandler extends ActionHandler {
    public SkipPreviousActionHandler(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        service.getPlaybackControl().skipToPrevious();
    }
}
