package com.nst.blecarnew.util;

import android.content.Context;

/** Ints kept in the app's "nstblecar" preferences; an unset key reads 0. */
public class ShareParam {
	private static final String SP_NAME = "nstblecar";

	public static int getIntParam(Context context, String key) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static void putIntParam(Context context, String key, int value) {
		context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
