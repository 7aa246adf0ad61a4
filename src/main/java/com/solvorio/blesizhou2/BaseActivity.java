package com.solvorio.blesizhou2;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.nst.blecarnew.util.ActivityManager;
import com.nst.blecarnew.util.ShareParam;

import java.util.Locale;

/**
 * Every screen extends this: it is tracked by ActivityManager while alive and shows the language
 * saved under "language" (1 simplified Chinese, 2 traditional Chinese, 3 English).
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.addActivity(this);
		switchLanguage(ShareParam.getIntParam(this, "language"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.removeActivity(this);
	}

	/** Any value other than 1, 2 or 3 leaves the system's language. */
	public void switchLanguage(int language) {
		Locale locale;
		if (language == 1) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (language == 2) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (language == 3) {
			locale = Locale.ENGLISH;
		} else {
			return;
		}
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
