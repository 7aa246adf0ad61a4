/*
 * Shows the app name followed by the installed version name, and closes when the back view is
 * tapped.
 */
package com.solvorio.blesizhou2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** Shows the app's name and its version. */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.about_back).setOnClickListener(this);
		// If the package lookup fails this stays empty, leaving the name followed by a trailing
		// space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " " + version);
	}

	@Override
	public void onClick(View v) {
		// Only the back view is registered with this listener, so any click closes the screen.
		finish();
	}
}
