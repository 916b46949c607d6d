/*
 * Robolectric tests that launch the app before each test, open single test screens with a
 * "position" extra, and check the stored status, the next screen started and the on-screen text.
 * Hardware is driven through Robolectric shadows and through static fields on the SDK classes.
 * tearDown resets those fields, because statics outlive a test while the app itself is relaunched.
 * judge covers the shared last step of each screen: press pass or fail, read the stored status,
 * and check the next intent.
 */
package cn.zenvavan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import telrinix.factory.test.R;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.db.DBHelper;
import cn.zenvavan.test.bt2.BTTestClientActivity;
import cn.zenvavan.test.db.TestItemDao;
import cn.zenvavan.test.drawTest.DrawTestActivity;
import cn.zenvavan.test.util.DeviceUtil;
import cn.zenvavan.test.util.Files;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The basic test sequence and the screens outside it. */
@RunWith(RobolectricTestRunner.class)
public class BasicSequenceTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		// Every test starts from a freshly launched app, so the item table exists before any
		// screen is opened.
		AppStart.launch();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		MagneticReader.swipedCard = null;
		Printer.paperOut = false;
		PsamManager.cardInserted = false;
		Scanner.codeInFront = null;
	}

	/**
	 * Relies on the DAO list being in test-id order, so index testId is that item's row.
	 */
	private int status(int testId) {
		return ((TestItemBean) new TestItemDao(app).findDataList().get(testId)).status;
	}

	private void setStatus(int testId, int status) {
		TestItemBean item = new TestItemBean();
		item.id = testId;
		item.status = status;
		new TestItemDao(app).updateDataInfo(item);
	}

	private static String info(Activity activity) {
		// Text view in which the screens write their progress and results.
		return ((TextView) activity.findViewById(R.id.test_content_stap_info)).getText().toString();
	}

	/** Presses pass or fail and checks the stored status and the next screen at position + 1. */
	private Intent judge(Activity screen, boolean pass, int position, Class<?> next) {
		screen.findViewById(pass ? R.id.btn_test_c_class_pass : R.id.btn_test_c_class_no_pass).performClick();
		// Status 2 means passed and 3 means failed.
		assertEquals(pass ? 2 : 3, status(position));
		Intent intent = AppStart.next(screen, next);
		// For example, pressing a button at position 4 must start the next screen with position 5.
		assertEquals(position + 1, intent.getIntExtra("position", -1));
		assertTrue(screen.isFinishing());
		return intent;
	}

	/**
	 * The icon must be visible. Its drawable resource id is returned so tests can compare it with
	 * ico_success or ico_fail.
	 */
	private static int icon(Activity activity, int id) {
		ImageView icon = (ImageView) activity.findViewById(id);
		assertEquals(View.VISIBLE, icon.getVisibility());
		return shadowOf(icon.getBackground()).getCreatedFromResId();
	}

	@Test
	public void resultsShowCountsAndColouredItems() {
		// With 19 items, one pass at 0 and one fail at 1 leave 17 untested, giving the
		// "19…,17…,1…,1…" prefix checked below.
		setStatus(0, 2);
		setStatus(1, 3);
		TestResultActivity results = AppStart.open(TestResultActivity.class,
				new Intent(app, TestResultActivity.class));
		String tips = ((TextView) results.findViewById(R.id.test_tigs_info)).getText().toString();
		assertTrue(tips, tips.startsWith("19" + app.getString(R.string.test_item_sum) + ",17"
				+ app.getString(R.string.test_item_no_test) + ",1" + app.getString(R.string.test_item_no_pass)
				+ ",1" + app.getString(R.string.test_item_pass)));
		ListView list = (ListView) results.findViewById(R.id.test_result_desc_listview);
		shadowOf(list).populateItems();
		// Rows are numbered from 1, so the first row shows "1、" followed by the first item's name.
		assertEquals("1、" + app.getString(R.string.item_name_2g3g),
				((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
		// Row 0 is green (passed), row 1 red (failed), and row 2 keeps the plain background
		// (untested).
		int[] colours = { R.color.item_bg_green, R.color.item_bg_red, R.color.weipos_test_bg };
		for (int i = 0; i < colours.length; i++) {
			assertEquals(app.getColor(colours[i]), ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
		}
		results.findViewById(R.id.btn_begin_again).performClick();
		// Starting again restarts the sequence at position 0.
		assertEquals(0, AppStart.next(results, AutoTestActivity.class).getIntExtra("position", -1));

		// After a row with test_id 19 is added straight into the table, the DAO list is still
		// expected to hold 19 items.
		new DBHelper(app).getWritableDatabase().execSQL("insert into test_item_info(test_id,itemName,status) values(?,?,?)",
				new Object[] { 19, "T-FLASH", 0 });
		assertEquals(19, new TestItemDao(app).findDataList().size());
	}

	@Test
	public void screenColoursCycleThenPassOpensTheDrawTest() {
		ScreenColorActivity screen = AppStart.screen(ScreenColorActivity.class, 2);
		// Position 2 of 19 items is shown as "3/19", i.e. position + 1 over the item count.
		assertEquals("3/19", ((TextView) screen.findViewById(R.id.test_current_progress_tv)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.test_bottom_layout).getVisibility());
		screen.findViewById(R.id.btn_begin).performClick();
		Intent change = AppStart.next(screen, ScreenColorChangeActivity.class);

		ScreenColorChangeActivity colours = AppStart.open(ScreenColorChangeActivity.class, change);
		View view = colours.findViewById(R.id.screen_color_change_layout);
		// Each click moves to the next of five colours. The fifth click finishes the colour screen
		// with RESULT_OK.
		int[] expected = { R.color.screen_red, R.color.screen_green, R.color.screen_blue, R.color.screen_white,
				R.color.screen_black };
		for (int colour : expected) {
			assertEquals(app.getColor(colour), ((ColorDrawable) view.getBackground()).getColor());
			assertFalse(colours.isFinishing());
			view.performClick();
		}
		assertTrue(colours.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(colours).getResultCode());

		// Robolectric does not hand the result back by itself, so it is delivered to the calling
		// screen here. That shows the pass/fail bar and hides the start button.
		shadowOf(screen).receiveResult(change, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.test_bottom_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_begin).getVisibility());
		judge(screen, true, 2, DrawTestActivity.class);
	}

	@Test
	public void batteryOtgPaperKeyAndPowerKeyStoreTheirStatusAndGoOn() {
		judge(AppStart.screen(DeviceBatteryActivity.class, 4), true, 4, OTGActivity.class);
		judge(AppStart.screen(OTGActivity.class, 5), false, 5, GSensorActivity.class);
		judge(AppStart.screen(PaperKeyActivity.class, 12), true, 12, TrumpetActivity.class);
		// Position 18 is the last of the 19 items, so failing it opens the results instead of a
		// position-19 screen, and judge cannot be used.
		PowerButtonActivity power = AppStart.screen(PowerButtonActivity.class, 18);
		power.findViewById(R.id.btn_test_c_class_no_pass).performClick();
		assertEquals(3, status(18));
		TestResultActivity results = AppStart.open(TestResultActivity.class,
				AppStart.next(power, TestResultActivity.class));
		String tips = ((TextView) results.findViewById(R.id.test_tigs_info)).getText().toString();
		// Battery and paper key passed, OTG and power key failed, so the summary holds two
		// failures followed by two passes.
		assertTrue(tips, tips.contains(",2" + app.getString(R.string.test_item_no_pass) + ",2"));
	}

	@Test
	public void gSensorShowsTheChangeOfEachAxis() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// The sensor must exist before the screen opens, because the screen registers its single
		// listener while starting.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(sensor);
		GSensorActivity screen = AppStart.screen(GSensorActivity.class, 6);
		assertEquals(1, shadowSensors.getListeners().size());
		// One event with values 1.5, -2 and 9.75. Each axis is printed as a float, so -2 appears
		// as "-2.0".
		shadowSensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { 1.5f, -2f, 9.75f }).build(), sensor);
		String text = info(screen);
		assertTrue(text, text.contains(app.getString(R.string.gsensor_x) + "1.5\n"));
		assertTrue(text, text.contains(app.getString(R.string.gsensor_y) + "-2.0\n"));
		assertTrue(text, text.contains(app.getString(R.string.gsensor_z) + "9.75\n"));
		judge(screen, true, 6, BTTestClientActivity.class);
	}

	@Test
	public void bluetoothListsFoundDevicesOrFailsWithNone() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, the screen has to enable it before discovering. waitFor keeps
		// running the looper until discovery is under way.
		shadowOf(adapter).setEnabled(false);
		final BTTestClientActivity screen = AppStart.screen(BTTestClientActivity.class, 7);
		final BluetoothAdapter a = adapter;
		AppStart.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isDiscovering();
			}
		});
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("POS-PEER");
		// A found device followed by the end of discovery; idle runs the screen's receivers for
		// both broadcasts.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppStart.idle();
		String log = ((TextView) screen.findViewById(R.id.tv_log)).getText().toString();
		assertTrue(log, log.contains(app.getString(R.string.bt2_blname) + "POS-PEER"));
		assertEquals(R.drawable.ico_success, icon(screen, R.id.bt2_check_status));
		judge(screen, true, 7, WifiSetActivity.class);

		// Bluetooth is on from the first half. Ending discovery with nothing found gives the none
		// message and the fail icon.
		BTTestClientActivity none = AppStart.screen(BTTestClientActivity.class, 7);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppStart.idle();
		assertTrue(((TextView) none.findViewById(R.id.tv_log)).getText().toString()
				.contains(app.getString(R.string.bt2_search_none)));
		assertEquals(R.drawable.ico_fail, icon(none, R.id.bt2_check_status));
	}

	@Test
	public void closingTheBluetoothScreenEndsItsDiscoveryAndItsEnableTimer() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Intent intent = new Intent(app, BTTestClientActivity.class).putExtra("position", 7);
		// With Bluetooth on, destroying the screen right after setup must leave no discovery
		// running.
		Robolectric.buildActivity(BTTestClientActivity.class, intent).setup().pause().stop().destroy();
		assertFalse(adapter.isDiscovering());

		shadowOf(adapter).setEnabled(false);
		Robolectric.buildActivity(BTTestClientActivity.class, intent).setup().pause().stop().destroy();
		// With Bluetooth off, the once-a-second enable check must not start a discovery after the
		// screen is gone. The 1.5-second sleep lets one check pass.
		Thread.sleep(1500); // the enable timer checks once a second
		AppStart.idle();
		assertFalse(adapter.isDiscovering());
	}

	private static ScanResult scanResult(String ssid, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.level = level;
		return result;
	}

	@Test
	public void wifiListsSsidsStrongestFirstWithoutRepeats() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// "weak" appears at -90 and at -50. The expected order strong(-30), weak, middle(-60)
		// means each SSID is listed once, at its strongest level, sorted from strongest to
		// weakest.
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(scanResult("weak", -90),
				scanResult("strong", -30), scanResult("weak", -50), scanResult("middle", -60))));
		final WifiSetActivity screen = AppStart.screen(WifiSetActivity.class, 8);
		// The screen turns Wi-Fi on while opening.
		assertTrue(wifi.isWifiEnabled());
		// The status icon appears only after the scan results are handled, which the loop keeps
		// the main looper running for.
		AppStart.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.wifi_check_status).getVisibility() == View.VISIBLE;
			}
		});
		String text = info(screen);
		assertTrue(text, text.endsWith("wifi：strong\nwifi：weak\nwifi：middle\n"));
		assertEquals(R.drawable.ico_success, icon(screen, R.id.wifi_check_status));
		judge(screen, false, 8, NfcActivity.class);
	}

	@Test
	public void nfcShowsTheCardIdOfATagAndTheFailureOfABadIntent() {
		// The NFC feature and an enabled adapter are needed for getDefaultAdapter to return one to
		// the screen.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class,
				new Intent(app, NfcActivity.class).putExtra("position", 9)).setup();
		NfcActivity screen = controller.get();
		// Foreground dispatch is enabled for this screen once it has resumed.
		assertEquals(screen, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());

		// The id bytes 04 A1 3C 7F become "04A13C7F": two uppercase hex digits per byte, with 0xa1
		// masked to an unsigned value.
		Tag tag = Tag.createMockTag(new byte[] { 0x04, (byte) 0xa1, 0x3c, 0x7f }, new int[0], new Bundle[0], 0);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		assertTrue(info(screen).contains(app.getString(R.string.nfc_read_succeed) + "04A13C7F"));
		// A tag-discovered action without EXTRA_TAG makes the read throw, and the screen shows the
		// failure text.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
		assertTrue(info(screen).contains(app.getString(R.string.nfc_read_failed)));
		judge(screen, true, 9, MagneticStripeCardActivity.class);
	}

	@Test
	public void nfcScreenOpensWithoutAnAdapter() {
		// Without the NFC feature there is no adapter. The screen still opens and shows its
		// warning.
		NfcActivity screen = AppStart.screen(NfcActivity.class, 9);
		assertTrue(info(screen).contains(app.getString(R.string.nfc_test_warn)));
	}

	@Test
	public void magneticCardReadsAreLoggedAndAMissingReaderIsReported() {
		MagneticStripeCardActivity screen = AppStart.screen(MagneticStripeCardActivity.class, 10);
		// The card is set after the screen opens. Advancing the main looper clock two seconds runs
		// the screen's delayed read.
		MagneticReader.swipedCard = "6222020200112233".getBytes();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(info(screen).contains(app.getString(R.string.magcard_read_succeed)));
		judge(screen, true, 10, PrintActivity.class);

		// With the SDK destroyed, the screen first reports it as not initialised, then reports the
		// failed initialisation once its delayed work runs.
		WeiposImpl.as().destroy();
		MagneticStripeCardActivity noReader = AppStart.screen(MagneticStripeCardActivity.class, 10);
		assertTrue(info(noReader).contains(app.getString(R.string.magcard_sdk_not_init)));
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(info(noReader).contains(app.getString(R.string.magcard_initsdk_failed)));
	}

	@Test
	public void printReachesThePrinterAndItsEventsAreLogged() throws Exception {
		PrintActivity screen = AppStart.screen(PrintActivity.class, 11);
		// The printer writes to standard output under test, so the click's printout can be
		// captured.
		String printed = AppStart.clickPrinting(screen.findViewById(R.id.btn_begin));
		assertTrue(printed.contains(app.getString(R.string.print_test_info)));
		assertTrue(info(screen).contains(app.getString(R.string.print_now)));

		Printer.paperOut = true;
		screen.findViewById(R.id.btn_begin).performClick();
		// The paper-out event reaches the screen from another thread, so the test waits for the
		// text.
		AppStart.waitForText((TextView) screen.findViewById(R.id.test_content_stap_info), "打印机缺纸");
		assertTrue(info(screen).contains("打印机缺纸"));
		judge(screen, true, 11, PaperKeyActivity.class);
	}

	private static MediaPlayer playerOf(Activity activity) {
		// The screen's private player is read by reflection.
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	@Test
	public void speakerAndEarphonePlayTheSoundAtFullVolume() {
		// Every data source gets a 1000 ms duration so that preparing the player succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		ActivityController<TrumpetActivity> trumpet = Robolectric.buildActivity(TrumpetActivity.class,
				new Intent(app, TrumpetActivity.class).putExtra("position", 13)).setup();
		// The screen sets the music stream to its maximum volume while opening.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		trumpet.get().findViewById(R.id.btn_begin).performClick();
		MediaPlayer player = playerOf(trumpet.get());
		assertTrue(player.isPlaying());
		judge(trumpet.get(), true, 13, EarphoneCircuitActivity.class);
		trumpet.pause().stop().destroy();
		// Destroying the screen releases its player, which leaves it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		ActivityController<EarphoneActivity> earphone = Robolectric.buildActivity(EarphoneActivity.class,
				new Intent(app, EarphoneActivity.class).putExtra("position", 15)).setup();
		earphone.get().findViewById(R.id.btn_begin).performClick();
		player = playerOf(earphone.get());
		assertTrue(player.isPlaying());
		judge(earphone.get(), true, 15, CameraActivity.class);
		earphone.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void loopbackScreensRecordAndPlayBack() throws Exception {
		// Both loopback screens are opened at position 14. Only the earphone one is judged, which
		// leads to the earphone screen at 15.
		for (Class<? extends Activity> cls : Arrays.asList(EarphoneCircuitActivity.class,
				TrumpetCircuitActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls,
					new Intent(app, cls).putExtra("position", 14)).setup();
			final Activity screen = controller.get();
			final android.media.AudioTrack track = ReflectionHelpers.getField(screen, "m_out_trk");
			final android.media.AudioRecord record = ReflectionHelpers.getField(screen, "m_in_rec");
			AppStart.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return track.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING
							&& record.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING;
				}
			});
			if (cls == EarphoneCircuitActivity.class) {
				judge(screen, true, 14, EarphoneActivity.class);
			}
			// Destroying the screen stops its record and play threads and releases the devices.
			controller.pause().stop().destroy();
			// Both devices are released after destroy, so neither reports an initialised state.
			assertEquals(android.media.AudioTrack.STATE_UNINITIALIZED, track.getState());
			assertEquals(android.media.AudioRecord.STATE_UNINITIALIZED, record.getState());
		}
	}

	@Test
	public void cameraScreensShowTheScannedCode() {
		// The SDK scanner returns this code to the next scan.
		Scanner.codeInFront = "QR-0001";
		CameraActivity two = AppStart.screen(CameraActivity.class, 16);
		two.findViewById(R.id.btn_begin).performClick();
		AppStart.idle();
		assertTrue(info(two).contains(app.getString(R.string.camera_two_result) + "QR-0001"));
		// Passing at 16 opens the one-dimensional camera screen at 17, using the intent that judge
		// returns.
		CameraOneActivity one = AppStart.open(CameraOneActivity.class, judge(two, true, 16, CameraOneActivity.class));
		Scanner.codeInFront = "6901234567892";
		one.findViewById(R.id.btn_begin).performClick();
		AppStart.idle();
		assertTrue(info(one).contains(app.getString(R.string.camera_two_result) + "6901234567892"));
		// Passing at 17 leads to the power button screen at 18.
		judge(one, true, 17, PowerButtonActivity.class);
	}

	@Test
	public void ledTurnsRedThenGreenThenIsDone() {
		LedActivity screen = AppStart.screen(LedActivity.class, 0);
		Button begin = (Button) screen.findViewById(R.id.btn_begin);
		// Each click moves the button text on to the next of three texts, and the third marks the
		// test as done.
		assertEquals("LED显示红色", begin.getText().toString());
		begin.performClick();
		assertEquals("LED显示绿色", begin.getText().toString());
		begin.performClick();
		assertEquals("LED测试完成", begin.getText().toString());
		// At the same position 0, the LED, light, ethernet and T-card screens each lead to a
		// different next screen, so the successor is fixed per screen.
		judge(screen, true, 0, OTGActivity.class);
	}

	@Test
	public void lightSeekBarWritesTheBrightness() {
		LightActivity screen = AppStart.screen(LightActivity.class, 0);
		android.widget.SeekBar bar = (android.widget.SeekBar) screen.findViewById(R.id.btn_test_content_stap_seekbar);
		bar.setProgress(200);
		android.widget.SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar,
				"mOnSeekBarChangeListener");
		// setProgress alone does not reach the screen, so its listener is called directly as a
		// user change. 200 is written to the system setting and 200/255 ≈ 0.784 to the window.
		listener.onProgressChanged(bar, 200, true);
		assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		assertEquals(200 / 255f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
		judge(screen, true, 0, DeviceBatteryActivity.class);
	}

	@Test
	public void buildPropCopyReportsTheFailingCheck() {
		// Under Robolectric the external storage starts unmounted, so the copy stops at the
		// SD-card check.
		assertEquals("设备没有SDcard。", DeviceUtil.copySytemFile2Sd(app));
		TFlashActivity screen = AppStart.screen(TFlashActivity.class, 0);
		// One second on the main looper lets the T-card screen finish its check and report the
		// failure.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(info(screen).endsWith("识别T卡失败，设备没有检测到T卡。"));
		judge(screen, false, 0, GSensorActivity.class);

		// With storage mounted, the next check fails because build.prop does not exist under the
		// root directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String result = DeviceUtil.copySytemFile2Sd(app);
		assertTrue(result, result.endsWith("/build.prop文件不存在。"));

		File system = new File(app.getCacheDir(), "system");
		system.mkdirs();
		assertTrue(Files.writeFile(new File(system, "build.prop"), "ro.product.model=POS\n", "UTF-8"));
		File root = Environment.getRootDirectory();
		// The root directory is pointed at a cache folder holding a build.prop, and restored in
		// finally so later tests see the real value.
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", system);
		try {
			// On success the method returns "ok", and the copy on external storage holds the same
			// text.
			assertEquals("ok", DeviceUtil.copySytemFile2Sd(app));
		} finally {
			ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", root);
		}
		assertEquals("ro.product.model=POS\n", Files.readFile(
				new File(Environment.getExternalStorageDirectory(), "copy_build.prop"), "UTF-8"));
	}

	@Test
	public void ethernetEncryptionChipAndRotaryScreenShowTheirTextsAndGoOn() {
		EthernetNetworkActivity ethernet = AppStart.screen(EthernetNetworkActivity.class, 0);
		assertTrue(info(ethernet).contains(app.getString(R.string.ethernet_test_warn)));
		judge(ethernet, true, 0, GSensorActivity.class);

		EncryptionChipActivity chip = AppStart.screen(EncryptionChipActivity.class, 1);
		// Two seconds on the main looper let the encryption chip screen write all its steps; the
		// fourth step ends the log.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(info(chip).endsWith("4、加密芯片通信成功。\n"));
		judge(chip, true, 1, MagneticStripeCardActivity.class);

		RotaryScreenActivity rotary = AppStart.screen(RotaryScreenActivity.class, 2);
		assertTrue(info(rotary).contains("转屏键功能不明确"));
		rotary.findViewById(R.id.btn_test_c_class_pass).performClick();
		// Only the next screen is checked here; the result screen is not opened at position + 1.
		AppStart.next(rotary, TestResultActivity.class);
	}

	@Test
	public void psamShowsTheCardsRandomBytesInHexOrTheFailure() {
		PsamManager.cardInserted = true;
		PsamActivity screen = AppStart.screen(PsamActivity.class, 1);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// The log must end with four random bytes, each shown as a space and two lowercase hex
		// digits.
		assertTrue(info(screen), info(screen).matches("(?s).*获取到PSAM卡随机数：( [0-9a-f]{2}){4}$"));
		judge(screen, true, 1, EncryptionChipActivity.class);

		PsamManager.cardInserted = false;
		PsamActivity noCard = AppStart.screen(PsamActivity.class, 1);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// Without a card, the log ends with the PSAM failure line.
		assertTrue(info(noCard).endsWith("识别PSAM卡失败。\n"));
	}
}
