/*
 * Settings screen that opens the language, help and about screens and offers an app update when a
 * stored flag says one is available. The flag and the download URL are read from the "nstblecar"
 * shared preferences. Accepting the update hands the app name and URL to UpdateService.
 */
package com.solvorio.blesizhou2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nst.blecarnew.service.UpdateService;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	
	private RelativeLayout help,rl_about;
	
	private LinearLayout rl_language;
	
	/**
	 * Read from preferences just before the dialog is shown; downLoadApk passes it on to the
	 * service.
	 */
	private String apkHttpUrl;
	
	/**
	 * Read once in initView, so it does not change while the screen stays open. It drives both the
	 * news badge and the version click.
	 */
	private boolean isUpdate;
	
	private LinearLayout versionLl;
	private TextView mNewsTv;
	private int language = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initView();
	}

	private void initView() {
		Button settings_back2 = (Button) findViewById(R.id.settings_back2);
		settings_back2.setOnClickListener(this);
		
		versionLl = (LinearLayout) findViewById(R.id.rl_version);
		versionLl.setOnClickListener(this);
		help = (RelativeLayout) findViewById(R.id.rl_help);
		rl_language = (LinearLayout) findViewById(R.id.rl_language);
		help.setOnClickListener(this);
		rl_language.setOnClickListener(this);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_about.setOnClickListener(this);
		// The shared preferences are opened here if nothing has opened them yet, and are then
		// shared by the whole app through the application object.
		if (NSTApplication.getInstance().mySP == null) {
			NSTApplication.getInstance().mySP = getSharedPreferences("nstblecar", Context.MODE_PRIVATE);
		}
		isUpdate = NSTApplication.getInstance().mySP.getBoolean("isUpdate", false);
		mNewsTv = (TextView) findViewById(R.id.news);
		mNewsTv.setVisibility(isUpdate? View.VISIBLE : View.GONE);
	}

	private void clickBack() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_back2:
			clickBack();
			break;
		case R.id.rl_language:
			Intent i_language = new Intent();
			i_language.setClass(SettingsActivity.this, LanguageActivity.class);
			startActivity(i_language);
			break;
		case R.id.rl_help:
			Intent i_help = new Intent();
			i_help.setClass(SettingsActivity.this, HelpImageActivity.class);
			startActivity(i_help);
			break;
		case R.id.rl_version:
			// With the flag set but an empty stored URL, the click does nothing at all.
			if (isUpdate) {
				apkHttpUrl = NSTApplication.getInstance().mySP.getString("upDateUrl", "");
				if (!apkHttpUrl.equals("")) {
					alertDialog();
				}
			} else {
				Toast.makeText(this, getString(R.string.new_version), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rl_about:
			Intent i = new Intent();
			i.setClass(SettingsActivity.this, AboutActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Not cancelable, so the user must pick YES or NO; NO has no listener and only closes the
	 * dialog.
	 */
	private void alertDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.updatever)
				.setMessage(R.string.isupdate)
				.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downLoadApk() ;
					}
				})
				.setNegativeButton("NO", null)
				.setCancelable(false)
				.show();
	}
	
	/**
	 * The service receives the app name under "Key_App_Name" and the URL under "Key_Down_Url".
	 */
	protected void downLoadApk() {
		Intent updateintent = new Intent(this, UpdateService.class);
		updateintent.putExtra("Key_App_Name", getString(R.string.app_name));
		updateintent.putExtra("Key_Down_Url",apkHttpUrl);
		startService(updateintent);
	}
}
