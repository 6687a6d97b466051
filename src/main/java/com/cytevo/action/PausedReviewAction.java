/*
 * Resumes a paused review sentence with the same playback-control call as PausedNormalAction;
 * MainActivity picks between the two by play mode, and the parameters go unused.
 */
package com.cytevo.action;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;

import java.util.Map;

/**
 * The play button while a review sentence is paused: resumes it.
 */
public class PausedReviewAction extends ActionHandler {
    public PausedReviewAction(MainActivity activity, LocalPlaybackService service) {
        super(activity, service);
    }

    @Override
    public void handle(Map<String, Object> parameters) {
        service.getPlaybackControl().play();
    }
}
