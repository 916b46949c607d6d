/*
 * Walks the performance test sequence under Robolectric: the home screen with its five items,
 * magnetic card, NFC, scan, print, loop print, the results history and the BLE screen. setUp
 * launches the app and opens home through the splash screen's performance button. Each test then
 * opens a screen at its position and checks its info text, the position extra of the next intent
 * and the function-item table. Card and paper are simulated through static fields on
 * MagneticReader and Printer, which tearDown resets so that state does not leak between tests.
 * NFC, camera, Bluetooth, toasts and dialogs run through Robolectric shadows.
 */
package cn.zenvavan.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import telrinix.factory.test.R;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.db.TestItemFunctionDao;
import cn.zenvavan.test.function.FunciontMagneticActivity;
import cn.zenvavan.test.function.FunciontNfcActivity;
import cn.zenvavan.test.function.FunciontScanActivity;
import cn.zenvavan.test.function.FunctionBleActivity;
import cn.zenvavan.test.function.FunctionHomeActivity;
import cn.zenvavan.test.function.FunctionLoopPrintActivity;
import cn.zenvavan.test.function.FunctionPrintActivity;
import cn.zenvavan.test.function.FunctionTestResultActivity;
import cn.zenvavan.test.util.AAct;
import cn.zenvavan.test.util.UiUtil;
import cn.zenvavan.test.view.BleItem;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The performance test sequence. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceSequenceTest {

	/**
	 * The application context, used for string resources, the item table and package-manager
	 * shadows.
	 */
	private Context app;
	/**
	 * The first launched screen, whose performance button leads to home.
	 */
	private Activity splash;

	@Before
	public void setUp() throws Exception {
		splash = AppStart.launch().get();
		app = RuntimeEnvironment.getApplication();
		openHome();
	}

	@After
	public void tearDown() {
		// These static fields outlive a test, so a swiped card or missing paper left set here
		// would reach the next test.
		MagneticReader.swipedCard = null;
		Printer.paperOut = false;
	}

	/**
	 * Every function screen logs its steps into this same view id, so one helper reads them all.
	 */
	private static String info(Activity activity) {
		return ((TextView) activity.findViewById(R.id.test_content_stap_info)).getText().toString();
	}

	/**
	 * Each call clicks the splash button again and opens a new home screen, which runs home's
	 * setup against the item table once more.
	 */
	private FunctionHomeActivity openHome() {
		splash.findViewById(R.id.btn_performance_test).performClick();
		return AppStart.open(FunctionHomeActivity.class, AppStart.next(splash, FunctionHomeActivity.class));
	}

	/**
	 * Begin on home starts the sequence at step 0, the magnetic card screen; the intent is
	 * returned unopened so the caller can open it.
	 */
	private Intent fromHome() {
		FunctionHomeActivity home = openHome();
		home.findViewById(R.id.btn_begin).performClick();
		return AppStart.next(home, FunciontMagneticActivity.class);
	}

	@Test
	public void homeWritesTheFiveItemsOnceAndOpensTheSequenceAndTheHistory() {
		FunctionHomeActivity home = openHome();
		// The count label is the item count, 5, followed by the item-sum string.
		assertEquals("5" + app.getString(R.string.test_item_sum),
				((TextView) home.findViewById(R.id.home_test_item_count)).getText().toString());
		TestItemFunctionBean first = new TestItemFunctionBean();
		first.id = 0;
		first.status = 2;
		new TestItemFunctionDao(app).updateDataInfo(first);
		// Item 0 is set to status 2 before home is reopened, and afterwards the table still has
		// five rows with that status kept, so home creates the items only when they are missing
		// instead of rewriting them.
		openHome();
		ArrayList<android.os.Parcelable> items = new TestItemFunctionDao(app).findDataList();
		assertEquals(5, items.size());
		assertEquals(app.getString(R.string.test_name_magiccard), ((TestItemFunctionBean) items.get(0)).itemName);
		assertEquals(2, ((TestItemFunctionBean) items.get(0)).status);

		home.findViewById(R.id.btn_begin).performClick();
		assertEquals(0, AppStart.next(home, FunciontMagneticActivity.class).getIntExtra("position", -1));
		home.findViewById(R.id.btn_scan_history_test).performClick();
		// The history button marks the result screen with isScan true.
		assertTrue(AppStart.next(home, FunctionTestResultActivity.class).getBooleanExtra("isScan", false));
	}

	@Test
	public void magneticCountIsKeptAcrossReopeningAndCleared() {
		// The screen is reached through home, so it gets position 0.
		FunciontMagneticActivity screen = AppStart.open(FunciontMagneticActivity.class, fromHome());
		assertTrue(info(screen).contains(app.getString(R.string.magcard_no_test)));
		// Setting swipedCard simulates a card, and two seconds of looper time let the screen's
		// delayed work read it and log read count 1.
		MagneticReader.swipedCard = "6222020200112233".getBytes();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(info(screen).contains(app.getString(R.string.magcard_test_times) + "1\n"
				+ app.getString(R.string.magcard_read_succeed)));
		// A second card one second later raises the count to 2.
		MagneticReader.swipedCard = "6222020200445566".getBytes();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(info(screen).contains(app.getString(R.string.magcard_test_times) + "2\n"));

		// A fresh screen at the same position still shows count 2 plus the before-test line, so
		// the count is kept outside the activity.
		FunciontMagneticActivity again = AppStart.screen(FunciontMagneticActivity.class, 0);
		assertTrue(info(again).contains(app.getString(R.string.magcard_test_times) + "2\n"
				+ app.getString(R.string.magcard_test_times_before)));
		// Clearing returns the screen to its no-test message, and next opens NFC at position 1.
		again.findViewById(R.id.btn_clear_magnetic_doing_count).performClick();
		assertTrue(info(again).contains(app.getString(R.string.magcard_no_test)));
		again.findViewById(R.id.btn_test_next).performClick();
		assertEquals(1, AppStart.next(again, FunciontNfcActivity.class).getIntExtra("position", -1));

		WeiposImpl.as().destroy(); // the reader does not open
		// A screen opened after that shows the init-failed message instead of waiting for a card.
		assertTrue(info(AppStart.screen(FunciontMagneticActivity.class, 0))
				.contains(app.getString(R.string.magcard_initsdk_failed)));
	}

	/**
	 * The mock tag has the given id and no technologies, and it arrives as a new intent to the
	 * running screen, the way tag dispatch delivers it.
	 */
	private static void tap(ActivityController<FunciontNfcActivity> controller, byte[] id) {
		Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	@Test
	public void nfcCountIsKeptAcrossReopeningAndCleared() {
		// NFC support and an enabled adapter are faked before the screen is built, so it finds a
		// usable adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		Intent intent = new Intent(app, FunciontNfcActivity.class).putExtra("position", 1);
		ActivityController<FunciontNfcActivity> controller = Robolectric.buildActivity(FunciontNfcActivity.class,
				intent).setup();
		tap(controller, new byte[] { 0x11, 0x22 });
		// The id bytes 0x11, 0x22 show as the hex text 1122 after the read-succeed string.
		assertTrue(info(controller.get()).contains(app.getString(R.string.nfc_test_times) + "1\n"
				+ app.getString(R.string.nfc_read_succeed) + "1122"));
		// The first screen is destroyed and a new one is built from the same intent; its count
		// goes on to 2, so the count survives the activity.
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(FunciontNfcActivity.class, intent).setup();
		tap(controller, new byte[] { 0x33 });
		FunciontNfcActivity screen = controller.get();
		assertTrue(info(screen).contains(app.getString(R.string.nfc_test_times) + "2\n"));
		screen.findViewById(R.id.btn_clear_doing_count).performClick();
		assertTrue(info(screen).contains(app.getString(R.string.nfc_no_test)));
		screen.findViewById(R.id.btn_test_next).performClick();
		assertEquals(2, AppStart.next(screen, FunciontScanActivity.class).getIntExtra("position", -1));
	}

	/**
	 * The negative button is what submits the entry in these dialogs: a rejected entry leaves the
	 * dialog showing, and an accepted one closes it.
	 */
	private static Dialog enterInDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.dialog_edittext)).setText(text);
		dialog.findViewById(R.id.negativeButton).performClick();
		return dialog;
	}

	/** A camera preview frame (NV21) of the given size holding a QR code of the text. */
	private static byte[] frameWithCode(String text, int width, int height) throws Exception {
		// The writer scales the code to a height-by-height matrix, so it fills the frame's full
		// height.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		// NV21 is a full Y plane followed by a half-size interleaved chroma plane, so
		// width*height*3/2 bytes; for example 640x480 gives 460800. Only the Y plane is written
		// below, and the chroma bytes stay zero.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Columns at or beyond height fall outside the square code and stay white; in the
				// luminance plane 0 is black and 255 is white.
				boolean black = x < height && code.get(x, y);
				frame[y * width + x] = black ? 0 : (byte) 255;
			}
		}
		return frame;
	}

	@Test
	public void scanCountIsAskedForThenTheCapturedCodesAreShown() throws Exception {
		FunciontScanActivity screen = AppStart.screen(FunciontScanActivity.class, 2);
		// Starting before a count is set only raises the error toast and starts no activity.
		screen.findViewById(R.id.btn_begin_scan).performClick();
		assertEquals(app.getString(R.string.camera_scan_error_tishi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.btn_set_scan_count).performClick();
		// A blank entry is rejected and keeps the dialog open.
		Dialog dialog = enterInDialog("  ");
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.camera_scan_error_tishi), ShadowToast.getTextOfLatestToast());
		// The toast is reset so the next check sees a toast raised by the oversized entry and not
		// the earlier one.
		ShadowToast.reset();
		// An eleven-digit number exceeds the int range, 2147483647, and is rejected too.
		enterInDialog("99999999999");
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.camera_scan_error_tishi), ShadowToast.getTextOfLatestToast());
		// 2 is accepted, so the dialog closes and the info text shows the scan count.
		enterInDialog("2");
		assertFalse(dialog.isShowing());
		assertTrue(info(screen).contains(app.getString(R.string.camera_scan_auto_timers) + "2"));

		screen.findViewById(R.id.btn_begin_scan).performClick();
		Intent scanIntent = AppStart.next(screen, CaptureActivity.class);
		// The capture intent carries the count 2 and scan type 1.
		assertEquals(2, scanIntent.getIntExtra("scanCount", 0));
		assertEquals(1, scanIntent.getIntExtra("key_scan_type", 0));
		CaptureActivity capture = AppStart.open(CaptureActivity.class, scanIntent);
		// The capture screen's private camera field is read by reflection so its preview callback
		// can be fed frames; the field name must match that class.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frameWithCode("FIRST-CODE", size.width, size.height));
		shadowOf(camera).invokePreviewCallback(frameWithCode("FIRST-CODE", size.width, size.height));
		// The same code seen twice counts once, so capture keeps running; the second distinct code
		// reaches the count of 2 and finishes with RESULT_OK.
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frameWithCode("SECOND-CODE", size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();

		// The result is handed back by hand, and the screen then lists both codes and the
		// already-scanned count 2.
		shadowOf(screen).receiveResult(scanIntent, Activity.RESULT_OK, result);
		String text = info(screen);
		assertTrue(text, text.contains("FIRST-CODE") && text.contains("SECOND-CODE"));
		assertTrue(text, text.contains(app.getString(R.string.camera_scan_times_already) + "2"));
		// A cancelled result only logs the cancel message.
		shadowOf(screen).receiveResult(scanIntent, Activity.RESULT_CANCELED, null);
		assertTrue(info(screen).contains(app.getString(R.string.camera_scan_cancel)));
		screen.findViewById(R.id.btn_test_next).performClick();
		assertEquals(3, AppStart.next(screen, FunctionPrintActivity.class).getIntExtra("position", -1));
	}

	@Test
	public void printReachesThePrinterAndLogsItsEvents() throws Exception {
		FunctionPrintActivity screen = AppStart.screen(FunctionPrintActivity.class, 3);
		// clickPrinting clicks begin and returns the text that reached the printer, which must
		// include the print test info string.
		String printed = AppStart.clickPrinting(screen.findViewById(R.id.btn_begin));
		assertTrue(printed.contains(app.getString(R.string.print_test_info)));
		assertTrue(info(screen).contains(app.getString(R.string.print_test_printing)));
		// With paperOut set, the next print must end with the given printer message in the info
		// text; waitForText waits until it appears.
		Printer.paperOut = true;
		screen.findViewById(R.id.btn_begin).performClick();
		AppStart.waitForText((TextView) screen.findViewById(R.id.test_content_stap_info), "打印机缺纸");
		screen.findViewById(R.id.btn_print_test_next).performClick();
		assertEquals(4, AppStart.next(screen, FunctionLoopPrintActivity.class).getIntExtra("position", -1));
	}

	@Test
	public void loopPrintTicksEverySecondUntilThePrinterStopsIt() throws Exception {
		FunctionLoopPrintActivity screen = AppStart.screen(FunctionLoopPrintActivity.class, 4);
		screen.findViewById(R.id.btn_begin_print).performClick();
		// Starting before a time is set only raises the loop error toast.
		assertEquals(app.getString(R.string.print_loop_error_tishi), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_loop_print_set_time).performClick();
		// An empty entry keeps the dialog open.
		Dialog dialog = enterInDialog("");
		assertTrue(dialog.isShowing());
		ShadowToast.reset();
		enterInDialog("99999999999");
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.print_loop_error_tishi), ShadowToast.getTextOfLatestToast());
		// The entry 1 is accepted and closes the dialog.
		enterInDialog("1");
		assertFalse(dialog.isShowing());

		TextView time = (TextView) screen.findViewById(R.id.test_loop_print_time_info);
		screen.findViewById(R.id.btn_begin_print).performClick();
		assertEquals(View.VISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Each second of looper time lowers the remaining-time text by one second, from 1min,59S
		// to 1min,58S.
		assertTrue(time.getText().toString(), time.getText().toString().contains("1min,59S"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(time.getText().toString(), time.getText().toString().contains("1min,58S"));

		// When paper runs out during a run, the next tick ends the loop, hides the timer and logs
		// the printer message.
		Printer.paperOut = true;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AppStart.waitForText((TextView) screen.findViewById(R.id.test_content_stap_info), "打印机缺纸");
		assertEquals(View.GONE, time.getVisibility());
		assertTrue(info(screen).contains("打印机缺纸"));
		String stopped = time.getText().toString();
		Printer.paperOut = false; // paper back: a loop still running would print again
		// Over three more seconds of looper time nothing reaches the printer and the timer text
		// stays where it stopped.
		String printed = AppStart.printedWhile(new Runnable() {
			public void run() {
				ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			}
		});
		assertEquals("", printed);
		assertEquals(View.GONE, time.getVisibility());
		assertEquals(stopped, time.getText().toString());

		// Finish closes the screen.
		screen.findViewById(R.id.btn_loop_print_finish).performClick();
		assertTrue(screen.isFinishing());
	}

	/** Starts a one-minute run on a new loop print screen and lets its first tick pass. */
	private static ActivityController<FunctionLoopPrintActivity> loopPrintRunning() {
		// The screen is built directly with position 4, without going through the sequence.
		ActivityController<FunctionLoopPrintActivity> controller = Robolectric.buildActivity(
				FunctionLoopPrintActivity.class, new Intent().putExtra("position", 4)).setup();
		controller.get().findViewById(R.id.btn_loop_print_set_time).performClick();
		enterInDialog("1");
		controller.get().findViewById(R.id.btn_begin_print).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return controller;
	}

	/**
	 * Looks up the screen's private handler and runnable fields and asks whether a next tick is
	 * still queued; both field names must match the screen's code.
	 */
	private static boolean tickPending(FunctionLoopPrintActivity screen) {
		Handler handler = ReflectionHelpers.getField(screen, "mHandler");
		return handler.hasCallbacks(ReflectionHelpers.<Runnable>getField(screen, "mTestPrintRunnable"));
	}

	@Test
	public void loopPrintTicksEndWithTheScreenOrWithoutAPrinter() {
		ActivityController<FunctionLoopPrintActivity> running = loopPrintRunning();
		// Destroying the screen removes the queued tick, so nothing prints after the activity is
		// gone.
		assertTrue(tickPending(running.get()));
		running.pause().stop().destroy();
		assertFalse(tickPending(running.get()));

		WeiposImpl.as().destroy(); // the printer does not open
		FunctionLoopPrintActivity screen = loopPrintRunning().get();
		// Without an opened printer, starting a run reports that the SDK is not initialised and
		// queues no tick.
		assertTrue(info(screen).contains(app.getString(R.string.print_sdk_not_init)));
		assertFalse(tickPending(screen));
	}

	/**
	 * Only id and status are written. With all five at status 2 the results screen shows its
	 * all-pass texts, and status 3 colours a row red.
	 */
	private void setFunctionStatus(int id, int status) {
		TestItemFunctionBean item = new TestItemFunctionBean();
		item.id = id;
		item.status = status;
		new TestItemFunctionDao(app).updateDataInfo(item);
	}

	@Test
	public void resultsSummariseFailuresOrAllPassesWithColouredRows() {
		// Item 1 fails and item 2 passes, while the other three keep their earlier status; the
		// summary fills the not-pass template with 5, 3 and 1.
		setFunctionStatus(1, 3);
		setFunctionStatus(2, 2);
		FunctionTestResultActivity history = AppStart.open(FunctionTestResultActivity.class,
				new Intent(app, FunctionTestResultActivity.class).putExtra("isScan", true));
		assertEquals("上次测试结果", ((TextView) history.findViewById(R.id.top_title)).getText().toString());
		assertEquals("5" + app.getString(R.string.test_result_nopass_0) + "3"
				+ app.getString(R.string.test_result_nopass_1) + "1" + app.getString(R.string.test_result_nopass_2),
				((TextView) history.findViewById(R.id.test_tigs_info)).getText().toString());
		ListView list = (ListView) history.findViewById(R.id.test_result_desc_listview);
		// populateItems makes the ListView build its rows so their child views can be read.
		shadowOf(list).populateItems();
		// Rows are labelled from 1, so item id 1 is row index 1, labelled 2 with the NFC name on
		// the red background.
		assertEquals("2、" + app.getString(R.string.test_name_nfc),
				((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
		assertEquals(app.getColor(R.color.item_bg_red),
				((android.graphics.drawable.ColorDrawable) list.getChildAt(1).getBackground()).getColor());

		for (int i = 0; i < 5; i++) {
			setFunctionStatus(i, 2);
		}
		// With every item at status 2, the title and summary switch to the all-pass texts, and
		// begin-again opens home.
		FunctionTestResultActivity done = AppStart.open(FunctionTestResultActivity.class,
				new Intent(app, FunctionTestResultActivity.class));
		assertEquals("测试完成", ((TextView) done.findViewById(R.id.top_title)).getText().toString());
		assertEquals("5" + app.getString(R.string.test_result_pass),
				((TextView) done.findViewById(R.id.test_tigs_info)).getText().toString());
		done.findViewById(R.id.btn_begin_again).performClick();
		AppStart.next(done, FunctionHomeActivity.class);
	}

	@Test
	public void bleConnectsToTheBeaconSendsTextAndLogsNotifications() {
		// BLE support, an enabled adapter and a fixed adapter address are faked before the screen
		// opens; two seconds of looper time let it register its LE scan, so exactly one scan
		// callback can be fetched.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setAddress("00:0C:29:AB:CD:EF");
		FunctionBleActivity screen = AppStart.screen(FunctionBleActivity.class, 2);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();

		BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(beacon).setName("AprilBeacon");
		// A scan result from a device with the name the screen looks for makes it connect, which
		// the connect-succeed text confirms.
		scan.onLeScan(beacon, -40, new byte[0]);
		AppStart.idle();
		assertEquals(app.getString(R.string.bte_connect_succeed),
				((TextView) screen.findViewById(R.id.txtInfo)).getText().toString());
		// The current connection object is kept so a notification can be fed to it directly
		// further down.
		BleItem item = BleItem.curItem;
		BluetoothGatt gatt = shadowOf(beacon).getBluetoothGatts().get(0);
		// The service has a write characteristic and a notify characteristic; the notify one
		// carries a user-description descriptor (0x2901) and a client-configuration descriptor
		// (0x2902).
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
				UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(
				UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattDescriptor label = new BluetoothGattDescriptor(
				UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ);
		BluetoothGattDescriptor config = new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
		rx.addDescriptor(label);
		rx.addDescriptor(config);
		service.addCharacteristic(tx);
		service.addCharacteristic(rx);
		((EditText) screen.findViewById(R.id.txtInput)).setText("hello");
		screen.findViewById(R.id.send).performClick(); // no services found yet
		AppStart.idle();
		// With no service found yet, the send fails and the log starts with the failure line
		// holding the text.
		assertTrue(((TextView) screen.findViewById(R.id.txtLog)).getText().toString().startsWith("发送失败：hello\n"));
		// Once the service is discoverable, a connected state change starts discovery, and the
		// screen then writes the enable-notification value to the 0x2902 descriptor only, leaving
		// the 0x2901 one unset.
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(beacon).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		AppStart.idle();
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
		assertNull(label.getValue());

		screen.findViewById(R.id.send).performClick();
		// Now that services are known, send writes the text bytes through the gatt.
		assertArrayEquals("hello".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
		rx.setValue("pong".getBytes());
		// The notification is logged above the earlier send line, so new log lines go at the top.
		item.onCharacteristicChanged(gatt, rx);
		AppStart.idle();
		String log = ((TextView) screen.findViewById(R.id.txtLog)).getText().toString();
		assertTrue(log, log.startsWith("收到数据:pong\n" + app.getString(R.string.bte_send) + "hello\n"));

		screen.findViewById(R.id.mac).performClick();
		AppStart.idle();
		// The mac button shows the adapter's own address in a toast.
		assertEquals("MAC=00:0C:29:AB:CD:EF", ShadowToast.getTextOfLatestToast());

		shadowOf(beacon).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		AppStart.idle();
		// A disconnect returns the item to STEP_ok, closes the gatt and puts the screen back to
		// searching.
		assertEquals(BleItem.STEP_ok, (int) ReflectionHelpers.getField(item, "step"));
		assertTrue(shadowOf(gatt).isClosed());
		assertEquals(app.getString(R.string.bte_connect_search),
				((TextView) screen.findViewById(R.id.txtInfo)).getText().toString());
		screen.findViewById(R.id.btn_test_next_pass).performClick();
		// Passing from BLE at position 2 opens the scan screen at position 3.
		assertEquals(3, AppStart.next(screen, FunciontScanActivity.class).getIntExtra("position", -1));
	}

	@Test
	public void leavingTheBleScreenStopsTheScanAndClosesTheConnection() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		ActivityController<FunctionBleActivity> controller = Robolectric.buildActivity(FunctionBleActivity.class,
				new Intent(app, FunctionBleActivity.class).putExtra("position", 2)).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:67");
		shadowOf(beacon).setName("AprilBeacon");
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(beacon, -40, new byte[0]);
		AppStart.idle();
		BluetoothGatt gatt = shadowOf(beacon).getBluetoothGatts().get(0);

		// Passing and then destroying the screen must stop the LE scan, close the open gatt and
		// clear the static ins reference.
		controller.get().findViewById(R.id.btn_test_next_pass).performClick();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertTrue(shadowOf(gatt).isClosed());
		assertNull(FunctionBleActivity.ins);
	}

	@Test
	public void bleMacButtonWithoutBluetoothSaysSo() {
		FunctionBleActivity screen = AppStart.screen(FunctionBleActivity.class, 2);
		screen.findViewById(R.id.mac).performClick();
		AppStart.idle();
		// When no Bluetooth feature is faked, the mac button reports that Bluetooth is not
		// supported.
		assertEquals(app.getString(R.string.bte_bl_not_support), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uiUtilAndAActWorkOnTheCurrentScreen() {
		FunctionBleActivity screen = AppStart.screen(FunctionBleActivity.class, 0);
		// AAct tracks the activity that is currently resumed.
		assertSame(screen, AAct.getCurActivity());
		float density = app.getResources().getDisplayMetrics().density;
		// dip2px rounds half up: 10 dp at density d gives (int)(10*d + 0.5). px2dip reverses it
		// and needs no context.
		assertEquals((int) (10 * density + 0.5f), UiUtil.dip2px(screen, 10));
		assertEquals(10, UiUtil.px2dip(10 * density));

		// The tagged button sits one level down inside inner, so findViewByTagName has to search
		// nested groups.
		LinearLayout group = new LinearLayout(screen);
		LinearLayout inner = new LinearLayout(screen);
		Button button = new Button(screen);
		TextView label = new TextView(screen);
		inner.addView(button);
		group.addView(inner);
		group.addView(label);
		UiUtil.setViewTagName(button, "okButton");
		assertSame(button, UiUtil.findViewByTagName(group, "okButton"));
		final int[] clicks = { 0 };
		// The listener reaches the nested button but not the plain TextView, so the two clicks
		// below count as one.
		UiUtil.setListener(group, new View.OnClickListener() {
			public void onClick(View v) {
				clicks[0]++;
			}
		});
		button.performClick();
		label.performClick();
		assertEquals(1, clicks[0]);

		UiUtil.showShortToast("hi");
		AppStart.idle();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		// pushActivity starts the next screen and leaves the current one open, while showActivity
		// starts one and finishes the current screen.
		screen.pushActivity(FunctionHomeActivity.class);
		AppStart.next(screen, FunctionHomeActivity.class);
		assertFalse(screen.isFinishing());
		new UiUtil().showActivity(FunctionTestResultActivity.class);
		AppStart.idle();
		AppStart.next(screen, FunctionTestResultActivity.class);
		assertTrue(screen.isFinishing());
	}
}
