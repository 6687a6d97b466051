/*
 * Keeps one static, app-wide list of activities that register themselves, so other code can close
 * the main screen or every open screen without holding its own references.
 */
package com.cytevo.soundtest;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

	public static List<Activity> activities = new ArrayList<Activity>();

	public static void finishPlayerActivity() {
		Activity activity = null;
		for (Activity item : activities) {
			if (item instanceof MainActivity) {
				activity = item;
				break;
			}
		}
		if (activity != null) {
			activity.finish();
			activities.remove(activity);
		}
	}

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public static void finishAllActivities() {
		// Entries stay in the list here; only activities not already finishing are told to finish.
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

}
