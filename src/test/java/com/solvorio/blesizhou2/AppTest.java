/*
 * Drives the app from its launcher activity through scanning, connecting, control, settings,
 * language, update and about screens. Each test starts a fresh launcher through launch or start.
 * It moves between screens with next, which checks the activity each screen started and builds it
 * from that same intent. Helpers idle the main looper after every click, scan result and link
 * change, so posted work has run before anything is asserted. Send and reconnect work runs on real
 * threads, so some tests sleep, and the After hook clears the loop flags on the shared
 * application.
 */
package com.solvorio.blesizhou2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nst.blecarnew.model.MyDevice;
import com.nst.blecarnew.service.UpdateService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

/** The app's jobs, from the launcher on; Robolectric's Bluetooth shadows play the radio and the toy. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static final String TOY_MAC = "00:11:22:33:44:55";
	private final Application context = RuntimeEnvironment.getApplication();
	private final NSTApplication app = (NSTApplication) context;

	/**
	 * Runs after every test, failed ones included, so a loop left running by one test stops
	 * instead of writing to the shared application during the next.
	 */
	@After
	public void stopLoops() {
		app.bStop = true;
		app.bSend = false;
	}

	/** Opens the activity that the manifest names as launcher. */
	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> launch() throws Exception {
		// Follows the manifest rather than a named class, so these tests track whatever activity
		// is declared as launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return open(type, launch);
	}

	private MainActivity start() throws Exception {
		// The cast makes a launcher that is not MainActivity fail here with a ClassCastException.
		return (MainActivity) launch().get();
	}

	/** Sets the activity up, dropping the permission request it leaves among the started activities. */
	private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible, so onResume work
		// such as starting a send loop has already run.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(controller.get()).clearNextStartedActivities();
		return controller;
	}

	private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Each call consumes the oldest start recorded on the source; if nothing was started this
		// is null and the next line fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Reusing the started intent keeps whatever extras the source put on it.
		return open(type, intent);
	}

	private static void answer(int button) {
		// Acts on the newest dialog only, so clicks must follow the order in which dialogs
		// appeared.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private SettingsActivity openSettings(MainActivity main) {
		click(main, R.id.buttonSetting);
		return next(main, SettingsActivity.class).get();
	}

	private BluetoothDevice advertise(String mac, String name) {
		// The name is set before the scan result is delivered, so the app already sees it when its
		// callback runs.
		BluetoothDevice device = app.mBluetoothAdapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		// Delivers one result with RSSI -40 and an empty scan record to the single registered LE
		// scan callback, so a scan must be running when this is called.
		shadowOf(app.mBluetoothAdapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	/** Searches, finds the toy and taps its row. */
	private BluetoothDevice tapToy(MainActivity main) {
		click(main, R.id.buttonSearch);
		// The toy is taken to be row 0, which holds when it is the first listed advert of this
		// scan.
		BluetoothDevice toy = advertise(TOY_MAC, "BleFly-1");
		((ListView) main.findViewById(R.id.bledevicelistview)).performItemClick(null, 0, 0);
		return toy;
	}

	/** The toy accepts the link and offers its write characteristic. */
	private void linkUp(BluetoothDevice toy) {
		// The service UUID is random, so the app must find the write characteristic by BLE_UUID
		// whatever service carries it.
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(NSTApplication.BLE_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// Added to the app's current GATT before the connection change, so the service is present
		// when discovery runs after connecting.
		shadowOf(app.mGatt).addDiscoverableService(service);
		shadowOf(toy).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The toy drops the link; the application's loop connects it again within a few seconds. */
	private void dropAndAwaitReconnect(BluetoothDevice toy) throws InterruptedException {
		// Kept for identity: a reconnect shows up as app.mGatt becoming a different object.
		BluetoothGatt gatt = app.mGatt;
		shadowOf(toy).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		// Polls at most 50 times 100 ms, giving the app about 5 seconds to replace its GATT before
		// the asserts fail.
		for (int i = 0; i < 50 && app.mGatt == gatt; i++) {
			Thread.sleep(100);
		}
		assertNotSame(gatt, app.mGatt);
		// The old GATT must also be closed, not merely replaced.
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void startAsksForLocationAndSwitchesBluetoothOn() throws Exception {
		MainActivity main = start();
		// Start must show the search button, request only fine location and leave the adapter
		// enabled.
		assertTrue(main.findViewById(R.id.buttonSearch).isShown());
		assertArrayEquals(new String[] { ACCESS_FINE_LOCATION }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		assertTrue(app.mBluetoothAdapter.isEnabled());
	}

	@Test
	public void scanListsEachToyOnceKeepsTheListAtTimeoutAndExitClearsIt() throws Exception {
		MainActivity main = start();
		click(main, R.id.buttonSearch);
		// Of these four adverts, two share one MAC and the one named Phone is not listed. Each
		// listed name gains a WAVE- prefix even when it already starts with WAVE-, so WAVE-2 reads
		// WAVE-WAVE-2.
		advertise(TOY_MAC, "BleFly-1");
		advertise("00:11:22:33:44:66", "WAVE-2");
		advertise("00:11:22:33:44:77", "Phone");
		advertise(TOY_MAC, "BleFly-1");
		ListAdapter list = ((ListView) main.findViewById(R.id.bledevicelistview)).getAdapter();
		assertEquals(2, list.getCount());
		assertEquals("WAVE-BleFly-1", ((MyDevice) list.getItem(0)).getName());
		assertEquals("WAVE-WAVE-2", ((MyDevice) list.getItem(1)).getName());

		// 10.5 seconds outlasts the scan's timeout; idling then runs the posted stop, which
		// unregisters the callback and hides the search bar but keeps the found rows.
		Thread.sleep(10500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app.mBluetoothAdapter).getLeScanCallbacks().isEmpty());
		assertEquals(View.GONE, main.findViewById(R.id.relativeLayoutSearchTop).getVisibility());
		assertEquals(2, list.getCount());

		// Exit empties the list and hides the whole search panel.
		click(main, R.id.buttonExit);
		assertEquals(0, list.getCount());
		assertEquals(View.GONE, main.findViewById(R.id.relativeLayoutSearch).getVisibility());

		// A second launcher instance that starts a scan and is then destroyed must leave no
		// callback registered.
		ActivityController<? extends Activity> closing = launch();
		click(closing.get(), R.id.buttonSearch);
		closing.destroy();
		assertTrue(shadowOf(app.mBluetoothAdapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void tapConnectsUnlocksOnConnectedAndTheLoopReconnects() throws Exception {
		MainActivity main = start();
		click(main, R.id.buttonSearch);
		BluetoothDevice toy = advertise(TOY_MAC, "BleFly-1");
		MyDevice row = (MyDevice) ((ListView) main.findViewById(R.id.bledevicelistview)).getAdapter().getItem(0);
		((ListView) main.findViewById(R.id.bledevicelistview)).performItemClick(null, 0, 0);
		// Tapping marks the row, shows its name in textViewMac and opens a GATT at once, before
		// any link exists.
		assertTrue(row.isSelected());
		assertEquals("WAVE-BleFly-1", text(main, R.id.textViewMac));
		assertNotNull(app.mGatt);
		// Until the link is up, the settings button starts nothing.
		click(main, R.id.buttonSetting);
		assertNull(shadowOf(main).getNextStartedActivity());

		linkUp(toy);
		// A completed link reports success by toast and leaves the write characteristic in
		// app.mWritableCharacter.
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		assertEquals(NSTApplication.BLE_UUID, app.mWritableCharacter.getUuid().toString());
		// Settings opens once connected, and a drop while that screen is up still leads to a
		// reconnect.
		openSettings(main);
		dropAndAwaitReconnect(toy);
	}

	@Test
	public void searchWhileConnectedAsksAndOnlyYesDisconnectsAndEndsTheLoop() throws Exception {
		MainActivity main = start();
		linkUp(tapToy(main));
		BluetoothGatt gatt = app.mGatt;

		// Search while connected asks first; answering no keeps the same GATT open.
		click(main, R.id.buttonSearch);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertSame(gatt, app.mGatt);
		assertFalse(shadowOf(gatt).isClosed());

		click(main, R.id.buttonSearch);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Yes closes and clears the GATT; 3.1 s later it is still null, so nothing reopened it.
		assertNull(app.mGatt);
		assertTrue(shadowOf(gatt).isClosed());
		Thread.sleep(3100);
		assertNull(app.mGatt);

		// A fresh tap and link bring the reconnect behaviour back.
		BluetoothDevice toy = tapToy(main);
		linkUp(toy);
		dropAndAwaitReconnect(toy);
	}

	@Test
	public void standardControlSendsFramesOnlyWhileInFront() throws Exception {
		MainActivity main = start();
		linkUp(tapToy(main));
		click(main, R.id.buttonStandardControl);
		ActivityController<StandardControlActivity> control = next(main, StandardControlActivity.class);
		SeekBar throttle = (SeekBar) control.get().findViewById(R.id.seekBarThrottle);
		SeekBar pitch = (SeekBar) control.get().findViewById(R.id.seekBarPitch);
		// Roll and yaw stay at their starting 128; 300 ms covers about three 100 ms sends.
		throttle.setProgress(200);
		pitch.setProgress(40);
		Thread.sleep(300);
		// The checksum is the XOR of the four values: 128^40^200^128 cancels to 40^200, which is
		// 0x28^0xC8 = 0xE0 (224).
		byte[] frame = { 0x66, (byte) 128, 40, (byte) 200, (byte) 128, (byte) (128 ^ 40 ^ 200 ^ 128), (byte) 0x99 };
		assertArrayEquals(frame, shadowOf(app.mGatt).getLatestWrittenBytes());

		// After pause the loop reads bSend as false within one 100 ms sleep and ends, so the later
		// throttle of 10 must not reach the last written frame.
		control.pause();
		Thread.sleep(300);
		throttle.setProgress(10);
		Thread.sleep(300);
		assertArrayEquals(frame, shadowOf(app.mGatt).getLatestWrittenBytes());

		// Releasing the pitch bar snaps it back to the middle, 128.
		shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
		assertEquals(128, pitch.getProgress());
	}

	@Test
	public void settingsHelpArrowsStepPagesWithCounterAndTitle() throws Exception {
		SettingsActivity settings = openSettings(start());
		click(settings, R.id.rl_help);
		HelpImageActivity help = next(settings, HelpImageActivity.class).get();
		// Two steps right from page 1 reach page 3 of 5, and one step left returns to page 2, each
		// page with its own title.
		click(help, R.id.right_iv);
		click(help, R.id.right_iv);
		assertEquals("3/5", text(help, R.id.helppage));
		assertEquals(help.getString(R.string.drawBezier_control_page), text(help, R.id.textViewtop));
		click(help, R.id.left_iv);
		assertEquals("2/5", text(help, R.id.helppage));
		assertEquals(help.getString(R.string.control_page), text(help, R.id.textViewtop));

		// Each back button finishes only its own screen.
		click(help, R.id.helpimage_back22);
		assertTrue(help.isFinishing());
		click(settings, R.id.settings_back2);
		assertTrue(settings.isFinishing());
	}

	private LanguageActivity openLanguage(MainActivity main) {
		SettingsActivity settings = openSettings(main);
		click(settings, R.id.rl_language);
		return next(settings, LanguageActivity.class).get();
	}

	private MainActivity relaunched(LanguageActivity language) {
		// Lets 50 ms of delayed main-looper work run before taking the MainActivity that the
		// language screen started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return next(language, MainActivity.class).get();
	}

	@Test
	public void languagePickSavesFinishesAllAndRelaunchesInThatLanguage() throws Exception {
		LanguageActivity language = openLanguage(start());
		click(language, R.id.english_ll);
		MainActivity english = relaunched(language);
		// English is saved and applied, so the new main screen's search label is the English
		// string.
		assertEquals("Search", text(english, R.id.buttonSearch));

		language = openLanguage(english);
		click(language, R.id.simple_ll);
		assertEquals(View.VISIBLE, language.findViewById(R.id.simple_iv).getVisibility());
		assertEquals(View.INVISIBLE, language.findViewById(R.id.english_iv).getVisibility());
		// Choosing simplified Chinese marks that row and unmarks English, then finishes every
		// tracked activity, the old main screen included.
		assertTrue(english.isFinishing());
		assertTrue(language.isFinishing());
		MainActivity chinese = relaunched(language);
		assertEquals("搜索", text(chinese, R.id.buttonSearch));

		language = openLanguage(chinese);
		// Picking the language already in use finishes nothing and starts nothing.
		click(language, R.id.simple_ll);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertFalse(chinese.isFinishing());
		assertNull(shadowOf(language).getNextStartedActivity());
	}

	@Test
	public void versionRowToastsOrDownloadsTheFlaggedUpdate() throws Exception {
		byte[] apk = { 1, 2, 3, 4 };
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/new.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			MainActivity main = start();
			SettingsActivity settings = openSettings(main);
			click(settings, R.id.rl_version);
			// With no update flagged, the version row only shows the new_version toast.
			assertEquals(settings.getString(R.string.new_version), ShadowToast.getTextOfLatestToast());

			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			// Writes the flag and URL straight into the nstblecar preferences that ShareParam also
			// uses; mode 0 is MODE_PRIVATE.
			context.getSharedPreferences("nstblecar", 0).edit().putBoolean("isUpdate", true)
					.putString("upDateUrl", host + "/new.apk").commit();
			settings = openSettings(main);
			click(settings, R.id.rl_version);
			answer(AlertDialog.BUTTON_POSITIVE);
			// Yes on the dialog starts UpdateService carrying the stored URL.
			Intent download = shadowOf(settings).getNextStartedService();
			assertEquals(host + "/new.apk", download.getStringExtra("Key_Down_Url"));

			// Runs the service on this thread, so the file and the install intent exist when the
			// call returns.
			UpdateService service = Robolectric.buildIntentService(UpdateService.class, download).create().handleIntent().get();
			// The file is named after the app plus .apk, so the settings screen passes app_name as
			// Key_App_Name.
			File file = new File(context.getExternalFilesDir(null), settings.getString(R.string.app_name) + ".apk");
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			Intent install = shadowOf(service).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(file), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

			// No server context matches /missing.apk, so the server answers 404. openStream then
			// throws an IOException, and no installer is started.
			download.putExtra("Key_Down_Url", host + "/missing.apk");
			service = Robolectric.buildIntentService(UpdateService.class, download).create().handleIntent().get();
			assertNull(shadowOf(service).getNextStartedActivity());
		} finally {
			// Stops the server at once, even when an assert above failed.
			server.stop(0);
		}
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		SettingsActivity settings = openSettings(start());
		click(settings, R.id.rl_about);
		AboutActivity about = next(settings, AboutActivity.class).get();
		// Expects the name, a space and the build's versionName, which is 1.0 here.
		assertEquals(about.getString(R.string.app_name) + " 1.0", text(about, R.id.about_text));
		click(about, R.id.about_back);
		assertTrue(about.isFinishing());
	}

	@Test
	public void aclBroadcastsShowToasts() {
		BluetoothDevice toy = app.mBluetoothAdapter.getRemoteDevice(TOY_MAC);
		// ACL broadcasts reach the app with no activity running, and each one raises its own
		// toast.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, toy));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" Connected！", ShadowToast.getTextOfLatestToast());
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, toy));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" Disconnected", ShadowToast.getTextOfLatestToast());
	}
}
