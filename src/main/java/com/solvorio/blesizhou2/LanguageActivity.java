/*
 * Lets the user pick one of three language rows, marks the stored choice, and restarts the app
 * after a change. onCreate reads the stored "language" code through ShareParam (1, 2 or 3 for the
 * simple, traditional and english rows) and shows only the matching mark. A click on a different
 * row stores the new code, updates the marks, calls switchLanguage and ActivityManager.finishAll,
 * and then restartApp posts a delayed message. The handler turns that message into a relaunch of
 * the app's own launch activity.
 */
package com.solvorio.blesizhou2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nst.blecarnew.util.ActivityManager;
import com.nst.blecarnew.util.ShareParam;

public class LanguageActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout simple_ll, traditional_ll,english_ll;
    ImageView simple_iv, traditional_iv,english_iv;
    /**
     * Code loaded in onCreate; a click on the row whose code equals it does nothing.
     */
    private int language = 0;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Builds the launch intent for this app's own package.
                    Intent i = getBaseContext()
                            .getPackageManager()
                            .getLaunchIntentForPackage(getPackageName());
                    // CLEAR_TOP closes any activities above the launch activity if it is still in
                    // the task, instead of stacking a second copy on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        simple_ll = (LinearLayout) findViewById(R.id.simple_ll);
        traditional_ll = (LinearLayout) findViewById(R.id.traditional_ll);
        english_ll = (LinearLayout) findViewById(R.id.english_ll);
        simple_ll.setOnClickListener(this);
        traditional_ll.setOnClickListener(this);
        english_ll.setOnClickListener(this);
        simple_iv = (ImageView) findViewById(R.id.simple_iv);
        traditional_iv = (ImageView) findViewById(R.id.traditional_iv);
        english_iv = (ImageView) findViewById(R.id.english_iv);
        // A value other than 1, 2 or 3 matches no branch below, so the three marks keep the
        // visibility set in the layout.
        language = ShareParam.getIntParam(this, "language");
        if(language==1){
            simple_iv.setVisibility(View.VISIBLE);   
            traditional_iv.setVisibility(View.INVISIBLE);
            english_iv.setVisibility(View.INVISIBLE);
        }
        else if(language==2){
            simple_iv.setVisibility(View.INVISIBLE);   
            traditional_iv.setVisibility(View.VISIBLE);
            english_iv.setVisibility(View.INVISIBLE);
        }
        else if(language==3){
            simple_iv.setVisibility(View.INVISIBLE);   
            traditional_iv.setVisibility(View.INVISIBLE);
            english_iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the screen without changing the stored language.
     */
    public void back(View view){
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.simple_ll:
                // The new code is stored before the relaunch is posted, so the restarted app finds
                // it in ShareParam.
                if (language != 1) {
                    ShareParam.putIntParam(this, "language", 1);
                    simple_iv.setVisibility(View.VISIBLE);   
                    traditional_iv.setVisibility(View.INVISIBLE);
                    english_iv.setVisibility(View.INVISIBLE);
                    switchLanguage(1);
                    ActivityManager.finishAll();
                    restartApp();
                }
                break;
            case R.id.traditional_ll:
                if (language != 2) {
                    simple_iv.setVisibility(View.INVISIBLE);   
                    traditional_iv.setVisibility(View.VISIBLE);
                    english_iv.setVisibility(View.INVISIBLE);
                    ShareParam.putIntParam(this, "language", 2);
                    switchLanguage(2);
                    ActivityManager.finishAll();
                    restartApp();
                }
                break;
            case R.id.english_ll:
                if (language != 3) {
                    simple_iv.setVisibility(View.INVISIBLE);   
                    traditional_iv.setVisibility(View.INVISIBLE);
                    english_iv.setVisibility(View.VISIBLE);
                    ShareParam.putIntParam(this, "language", 3);
                    switchLanguage(3);
                    ActivityManager.finishAll();
                    restartApp();
                }
                break;
        }
    }

    /**
     * Delays the relaunch by 50 ms through the handler instead of starting it inline, so it runs
     * only after this click handler and finishAll have returned.
     */
    public void restartApp() {
        handler.sendEmptyMessageDelayed(1, 50);
    }

}
