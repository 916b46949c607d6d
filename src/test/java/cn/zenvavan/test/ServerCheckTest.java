/*
 * Drives the app's network, SIM and PSAM checks under Robolectric, against either a local
 * CheckServer or a one-shot socket stub, and reads back what the checks store and show. Each test
 * starts from the launched splash screen with the PSAM flag set. It then shapes the SIM and
 * connectivity shadows and either walks the results screen into the auto test or calls ToolsUtil
 * directly. Stored results are read through TestItemDao by list position; the tests treat status 0
 * as not yet stored, 2 as passed and 3 as failed. tearDown stops any server a test left running,
 * so its ports are free for the next test.
 */
package cn.zenvavan.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import telrinix.factory.test.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import checkserver.CheckServer;
import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.test.comp.CheckNetwortCallback;
import cn.zenvavan.test.db.TestItemDao;
import cn.zenvavan.test.util.Constant;
import cn.zenvavan.test.util.ToolsUtil;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The server check, the auto test and the SIM screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerCheckTest {

	/**
	 * Set only by startServer. Tests that stop it early reset it to null, so tearDown does not
	 * stop it a second time.
	 */
	private CheckServer server;
	private Activity splash;

	@Before
	public void setUp() throws Exception {
		splash = AppStart.launch().get();
		// The PSAM flag is a static field, so it is set here for each test and cleared in
		// tearDown. A test that wants a missing card clears it after setUp.
		PsamManager.cardInserted = true;
	}

	@After
	public void tearDown() {
		PsamManager.cardInserted = false;
		if (server != null) {
			server.stop();
		}
	}

	private void startServer() throws Exception {
		// Serves the echo port and the HTTP port, both taken from the constants, on the address
		// constant; the tests below reach these same endpoints through the checks.
		server = CheckServer.start(Constant.addrStr, Constant.destPort, httpPort());
	}

	private static int httpPort() {
		return Integer.parseInt(Constant.baiduUrl.replaceAll(".*:(\\d+)/.*", "$1"));
	}

	private static void setSimState(int state) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(state);
	}

	private static int status(int testId) {
		// Indexes the stored list by position, which matches the item id because StartTest shows
		// ids 0 to 18 in order. Position 0 is the 2G/3G item and 1 the PSAM item.
		return ((TestItemBean) new TestItemDao(RuntimeEnvironment.getApplication()).findDataList()
				.get(testId)).status;
	}

	private AutoTestActivity openAutoTestFromResults() {
		TestResultActivity results = AppStart.open(TestResultActivity.class,
				new Intent(splash, TestResultActivity.class));
		// Begin-again must start the auto test at position 0; the extra is checked before the
		// screen is opened from that same intent.
		results.findViewById(R.id.btn_begin_again).performClick();
		Intent intent = AppStart.next(results, AutoTestActivity.class);
		assertEquals(0, intent.getIntExtra("position", -1));
		return AppStart.open(AutoTestActivity.class, intent);
	}

	/** Runs the auto test until the 2G/3G and the PSAM steps have stored a result. */
	private static void waitForBothSteps() throws Exception {
		AppStart.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status(0) != 0 && status(1) != 0;
			}
		});
	}

	/**
	 * Asserts the status icon is visible before reading it, then returns the drawable resource its
	 * background was created from, so it can be compared with R.drawable ids.
	 */
	private static int iconRes(Activity activity, int id) {
		ImageView icon = (ImageView) activity.findViewById(id);
		assertEquals(View.VISIBLE, icon.getVisibility());
		return shadowOf(icon.getBackground()).getCreatedFromResId();
	}

	@Test
	public void autoTestPassesBothStepsThenOpensTheScreenTest() throws Exception {
		startServer();
		setSimState(TelephonyManager.SIM_STATE_READY);
		AutoTestActivity auto = openAutoTestFromResults();

		auto.findViewById(R.id.btn_test_c_class_pass).performClick();
		// Pressing pass right after opening yields the test_item_left toast; this is checked
		// before the steps are awaited.
		assertEquals(auto.getString(R.string.test_item_left), ShadowToast.getTextOfLatestToast());

		waitForBothSteps();
		assertEquals(2, status(0));
		assertEquals(2, status(1));
		assertEquals(R.drawable.ico_success, iconRes(auto, R.id.mobile_check_status));
		assertEquals(R.drawable.ico_success, iconRes(auto, R.id.psam_check_status));
		String log = ((TextView) auto.findViewById(R.id.test_content_stap_info)).getText().toString();
		assertTrue(log.contains(auto.getString(R.string.checking_mobel_succeed)));
		assertTrue(log.contains(auto.getString(R.string.checking_psam_succeed)));

		// The no-pass button leads to the screen-colour screen at position 2, the item after the
		// two checked here.
		auto.findViewById(R.id.btn_test_c_class_no_pass).performClick();
		assertEquals(2, AppStart.next(auto, ScreenColorActivity.class).getIntExtra("position", -1));
	}

	@Test
	public void autoTestFailsWhenTheSimIsNotReadyOrThePsamCardIsMissing() throws Exception {
		// No server is started in this test, the SIM is absent and the card is cleared, so both
		// steps must store 3.
		setSimState(TelephonyManager.SIM_STATE_ABSENT);
		PsamManager.cardInserted = false;
		AutoTestActivity auto = openAutoTestFromResults();
		waitForBothSteps();
		assertEquals(3, status(0));
		assertEquals(3, status(1));
		assertEquals(R.drawable.ico_fail, iconRes(auto, R.id.mobile_check_status));
		String log = ((TextView) auto.findViewById(R.id.test_content_stap_info)).getText().toString();
		assertTrue(log.contains(auto.getString(R.string.checking_simcard_noready)));
		assertTrue(log.contains(auto.getString(R.string.checking_psam_failed)));
	}

	@Test
	public void leavingTheAutoTestDuringTheNetworkPollEndsThePoll() throws Exception {
		setSimState(TelephonyManager.SIM_STATE_READY);
		ConnectivityManager cm = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the 2G/3G step shows a dialog, which the wait below detects.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<AutoTestActivity> controller = Robolectric.buildActivity(AutoTestActivity.class,
				new Intent(splash, AutoTestActivity.class).putExtra("position", 0)).setup();
		AppStart.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// Tearing the screen down must dismiss the dialog. Advancing the main looper 12 seconds
		// afterwards shows that the poll stored nothing for item 0.
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		assertEquals(0, status(0));
	}

	private String simScreenLog() throws Exception {
		setSimState(TelephonyManager.SIM_STATE_READY);
		// Waits for either of the two server-connection log lines, so the same helper serves both
		// the reachable and the unreachable case.
		final SimActivity sim = AppStart.screen(SimActivity.class, 0);
		final TextView log = (TextView) sim.findViewById(R.id.test_content_stap_info);
		sim.findViewById(R.id.btn_begin).performClick();
		AppStart.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String text = log.getText().toString();
				return text.contains("连接服务器成功") || text.contains("连接服务器失败");
			}
		});
		return log.getText().toString();
	}

	@Test
	public void simScreenReportsTheServerCheck() throws Exception {
		startServer();
		String log = simScreenLog();
		assertTrue(log.contains("移动数据连接成功"));
		assertTrue(log, log.contains("连接服务器成功"));
		// Stopping the server makes the second run report the connection failure. Clearing the
		// field keeps tearDown from stopping it again.
		server.stop();
		server = null;
		assertTrue(simScreenLog().contains("连接服务器失败"));
	}

	private static boolean check(Activity activity) throws Exception {
		// The callback may arrive on another thread, and a queue of capacity one hands the flag
		// over. add throws IllegalStateException if a second flag arrives before the first is
		// taken.
		final BlockingQueue<Boolean> result = new ArrayBlockingQueue<Boolean>(1);
		ToolsUtil.ckeck2Server(new CheckNetwortCallback() {
			public void checkCallBack(boolean flag) {
				result.add(flag);
			}
		}, activity);
		// Waits up to 20 seconds. A null means no callback came, which fails the assertion instead
		// of throwing a NullPointerException on unboxing.
		Boolean flag = result.poll(20, TimeUnit.SECONDS);
		assertTrue(flag != null);
		return flag;
	}

	private static void setWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Setting both the Wi-Fi entry and the active network keeps them consistent for whichever
		// one ToolsUtil queries.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Answers one connection on the port with the given bytes, after reading what was sent. */
	private static void answerOnce(final int port, final byte[] reply) throws Exception {
		// Binding before the thread starts means the port already listens when this method
		// returns, so the check that follows cannot connect before the stub is ready.
		final ServerSocket socket = CheckServer.bind(InetAddress.getByName(Constant.addrStr), port);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Socket client = socket.accept();
					InputStream in = client.getInputStream();
					// A single read takes whatever the client sent first, up to 4096 bytes; the
					// stub does not parse it.
					in.read(new byte[4096]);
					OutputStream out = client.getOutputStream();
					out.write(reply);
					out.flush();
					client.close();
					// Closing the listening socket frees the port again, so each call serves
					// exactly one connection.
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	@Test
	public void wifiPathPassesOnAPageAndFailsOnTheDenyPage() throws Exception {
		setWifiConnected();
		assertTrue(ToolsUtil.checkIsWifiConnected(splash));
		startServer();
		// With Wi-Fi connected the check takes its Wi-Fi path, which the running server answers,
		// so the check passes.
		assertTrue(check(splash));
		server.stop();
		server = null;
		String deny = "WARN!!! YOUR REQ IS DENY!!!";
		// Content-Length uses the string length, which equals the byte count because the body is
		// ASCII. The status is 200, so the check must fail on the body, not on the status.
		answerOnce(httpPort(), ("HTTP/1.1 200 OK\r\nContent-Length: " + deny.length()
				+ "\r\nConnection: close\r\n\r\n" + deny).getBytes("US-ASCII"));
		assertFalse(check(splash));
	}

	@Test
	public void echoPathFailsWhenTheReplyDiffersOrNoServerAnswers() throws Exception {
		// The default shadow network is active but not Wi-Fi, so the check takes the echo path.
		// With no server running, this first check fails for want of an answer.
		assertFalse(ToolsUtil.checkIsWifiConnected(splash));
		assertTrue(ToolsUtil.checkNetworkState(splash));
		assertFalse(check(splash));
		// The stub answers on the echo port with three bytes the check does not accept, so the
		// second check fails on the reply.
		answerOnce(Constant.destPort, new byte[] { 0x57, 0x45, 0x49 });
		assertFalse(check(splash));
	}

	@Test
	public void networkStateFollowsTheActiveMobileOrWifiNetwork() {
		ConnectivityManager cm = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(ToolsUtil.checkNetworkState(splash));
		assertFalse(ToolsUtil.checkIsWifiConnected(splash));

		// checkNetworkState must return true for an active mobile network that is still CONNECTING
		// while Wi-Fi is disconnected.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(mobile);
		assertTrue(ToolsUtil.checkNetworkState(splash));

		setWifiConnected(); // a Wi-Fi-only device has no mobile network info
		// With the mobile entry cleared and Wi-Fi active, checkNetworkState must still return true
		// rather than fail on the null mobile info.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(ToolsUtil.checkNetworkState(splash));
	}

	@Test
	public void hashStartsFromItsSeedAndCountsBytesUnsigned() {
		// An empty array returns the seed unchanged. One byte 0xff adds 255, not -1, after one
		// multiplication by 1313131, so bytes are taken unsigned. The expected product overflows
		// int and wraps, so it matches only if the method also works in int.
		assertEquals(122356567, ToolsUtil.getHash(new byte[0]));
		assertEquals(122356567 * 1313131 + 255, ToolsUtil.getHash(new byte[] { (byte) 0xff }));
	}
}
