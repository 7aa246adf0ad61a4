package com.nst.blecarnew.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Keeps every open activity so that finishAll can close the whole app. */
public class ActivityManager {
	private static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public static void finishAll() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
