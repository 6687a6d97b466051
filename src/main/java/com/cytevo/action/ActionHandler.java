/*
 * Base for commands that act on playback: each subclass keeps the activity and service given to it
 * and reacts to a parameter map in handle().
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

public abstract class ActionHandler {
    protected MainActivity activity;
    protected LocalPlaybackService service;

    public ActionHandler(MainActivity activity, LocalPlaybackService service) {
        this.activity = activity;
        this.service = service;
    }

    public abstract void handle(Map<String, Object> parameters);
}
