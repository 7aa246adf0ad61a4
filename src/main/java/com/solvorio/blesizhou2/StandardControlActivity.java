package com.solvorio.blesizhou2;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * Throttle, yaw, pitch and roll bars (0 to 255). While this screen is in front a frame
 * {0x66, roll, pitch, throttle, yaw, checksum, 0x99} goes to the toy every 100 ms.
 */
public class StandardControlActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private SeekBar throttleBar, yawBar, pitchBar, rollBar;
	private Thread sendThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_standard_control);
		findViewById(R.id.control_back).setOnClickListener(this);
		throttleBar = (SeekBar) findViewById(R.id.seekBarThrottle);
		yawBar = (SeekBar) findViewById(R.id.seekBarYaw);
		pitchBar = (SeekBar) findViewById(R.id.seekBarPitch);
		rollBar = (SeekBar) findViewById(R.id.seekBarRoll);
		yawBar.setOnSeekBarChangeListener(this);
		pitchBar.setOnSeekBarChangeListener(this);
		rollBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NSTApplication.getInstance().bSend = true;
		// A loop still running from before keeps sending; a disconnect clears bSend and ends it.
		if (sendThread == null || !sendThread.isAlive()) {
			sendThread = new Thread() {
				public void run() {
					while (NSTApplication.getInstance().bSend) {
						int roll = rollBar.getProgress(), pitch = pitchBar.getProgress();
						int throttle = throttleBar.getProgress(), yaw = yawBar.getProgress();
						NSTApplication.getInstance().sendCommand(new byte[] { 0x66, (byte) roll, (byte) pitch,
								(byte) throttle, (byte) yaw, (byte) (roll ^ pitch ^ throttle ^ yaw), (byte) 0x99 });
						try {
							sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			sendThread.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		NSTApplication.getInstance().bSend = false;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/** Yaw, pitch and roll spring back to the middle when let go. */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekBar.setProgress(128);
	}
}
