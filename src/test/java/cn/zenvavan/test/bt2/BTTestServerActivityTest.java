/*
 * Exercises BTTestServerActivity under Robolectric's Bluetooth shadows: the enable and
 * discoverable requests it starts, the server that accepts a client and then connects back to it
 * as a client, and its pairing and ACL broadcast handling. Each test opens the screen through
 * open, answers its requests with receiveResult and feeds sockets through the shadows. It then
 * waits on the tv_log text, whose lines and their order are the main thing asserted. Private
 * fields of the screen and its BTManager are read by reflection, so renaming them breaks these
 * tests.
 */
package cn.zenvavan.test.bt2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import telrinix.factory.test.R;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.zenvavan.test.AppStart;

import java.io.InputStream;
import java.util.concurrent.Callable;

/** The Bluetooth server test, with its client connecting back. */
@RunWith(RobolectricTestRunner.class)
public class BTTestServerActivityTest {

	private BluetoothAdapter adapter;
	private ActivityController<BTTestServerActivity> controller;
	private BTTestServerActivity screen;

	@Before
	public void setUp() throws Exception {
		// The app is launched only for its start-up side effects; the returned value is not used.
		AppStart.launch();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** Opens the screen with Bluetooth on or off and returns the first request it makes. */
	private Intent open(boolean bluetoothOn) {
		// The adapter state must be set before setup, because the screen's first request depends
		// on it: enable when off, discoverable when on.
		shadowOf(adapter).setEnabled(bluetoothOn);
		controller = Robolectric.buildActivity(BTTestServerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BTTestServerActivity.class)).setup();
		screen = controller.get();
		// Idling lets posted work run so the first request has been started before it is read.
		// getNextStartedActivityForResult takes that request off the queue, so a later call
		// returns the next one.
		AppStart.idle();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	private static Intent assertDiscoverableRequest(Intent request) {
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// The discoverable request must ask for 300 seconds.
		assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		return request;
	}

	/** Accepts the discoverable request, waits for the server and connects a client to it. */
	private BluetoothSocket serveClient(Intent discoverable, String address, String name) throws Exception {
		// A discoverable request reports its duration as the result code, so 300 here means the
		// user accepted, unlike RESULT_OK for the enable request.
		shadowOf(screen).receiveResult(discoverable, 300, null);
		waitForLog("等待客户端连接");
		// Reaches the listening socket through the private mBTManager and mServerSocket fields.
		// deviceConnected makes the pending accept return and yields the server-side socket for
		// the named peer.
		BTManager manager = ReflectionHelpers.getField(screen, "mBTManager");
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(manager.getBTServer(), "mServerSocket");
		BluetoothDevice peer = adapter.getRemoteDevice(address);
		shadowOf(peer).setName(name);
		return shadowOf(serverSocket).deviceConnected(peer);
	}

	private String log() {
		return ((TextView) screen.findViewById(R.id.tv_log)).getText().toString();
	}

	private void waitForLog(final String text) throws Exception {
		AppStart.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return log().contains(text);
			}
		});
	}

	private static void assertInOrder(String log, String... parts) {
		int from = 0;
		for (String part : parts) {
			// Each part is searched from just past the previous match, so parts must appear in the
			// given order without overlapping. For log "abcb" with parts "b" then "a", the second
			// search starts at index 2 and fails.
			int at = log.indexOf(part, from);
			assertTrue("missing in order: " + part + "\n" + log, at >= 0);
			from = at + part.length();
		}
	}

	@Test
	public void bluetoothOffAtStartIsRequestedThenServesAClient() throws Exception {
		Intent enable = open(false);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true); // the system turns Bluetooth on when the user accepts
		// After RESULT_OK the screen logs the enable result and goes on to start the discoverable
		// request read below.
		shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
		assertTrue(log().contains("打开蓝牙设备：true"));
		serveClient(assertDiscoverableRequest(shadowOf(screen).getNextStartedActivityForResult().intent),
				"00:11:22:33:44:99", "POS-OFF");
		waitForLog("与客户端完成连接");
	}

	@Test
	public void refusedEnableRequestStartsNothing() {
		Intent enable = open(false);
		// A cancelled enable request is logged as false and ends the flow: no further request is
		// started and no server is created.
		shadowOf(screen).receiveResult(enable, Activity.RESULT_CANCELED, null);
		AppStart.idle();
		assertTrue(log().contains("打开蓝牙设备：false"));
		assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
		BTManager manager = ReflectionHelpers.getField(screen, "mBTManager");
		assertEquals(null, manager.getBTServer());
	}

	@Test
	public void refusedDiscoverableRequestStartsNoServer() {
		Intent discoverable = assertDiscoverableRequest(open(true));
		// Refusing visibility is logged as false, the server-start line never appears, and the
		// manager still holds no server.
		shadowOf(screen).receiveResult(discoverable, Activity.RESULT_CANCELED, null);
		AppStart.idle();
		assertTrue(log().contains("蓝牙设备可见:false"));
		assertFalse(log().contains("开启蓝牙服务端"));
		BTManager manager = ReflectionHelpers.getField(screen, "mBTManager");
		assertEquals(null, manager.getBTServer());
	}

	@Test
	public void clientConnectionIsAnsweredAndConnectedBackTo() throws Exception {
		BluetoothSocket incoming = serveClient(assertDiscoverableRequest(open(true)), "00:11:22:33:44:77", "POS-CLIENT");
		BTManager manager = ReflectionHelpers.getField(screen, "mBTManager");
		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:77");
		// The server has answered the incoming client and started scanning before any device is
		// reported found.
		waitForLog("正在扫描可以连接的设备");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:00"))); // no name
		// The unnamed device does not stop the flow. By now the server has written its message to
		// the incoming socket, which is read back here from the shadow's sink.
		AppStart.idle();
		InputStream fromServer = shadowOf(incoming).getOutputStreamSink();
		// available gives what is already buffered, so the read takes the whole message without
		// blocking.
		byte[] sent = new byte[fromServer.available()];
		fromServer.read(sent);
		assertTrue(new String(sent).startsWith("服务端设备"));

		// Reporting the named peer as found makes the screen connect back to it as a client.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
		waitForLog("建立通讯通道成功");
		BluetoothSocket client = ReflectionHelpers.getField(manager.getBTClient(), "socket");
		// Bytes fed into the client socket's input must show up as a received message in the log.
		shadowOf(client).getInputStreamFeeder().write("server says hi".getBytes());
		waitForLog("接收消息内容:server says hi");

		// The full order: server set-up, accept, server message, scan, connect back, channel
		// opened, client message, then the received text.
		assertInOrder(log(), "开始初始化蓝牙服务端", "完成初始化蓝牙服务端", "等待客户端连接",
				"正在连接客户端>>POS-CLIENT", "与客户端完成连接", "服务端设备", "正在扫描可以连接的设备",
				"停止扫描设备", "正在连接服务端设备POS-CLIENT", "连接服务端设备POS-CLIENT成功",
				"正在与服务端设备POS-CLIENT建立通讯通道", "建立通讯通道成功", "客户端设备",
				"蓝牙客户端收到消息", "接收消息内容:server says hi");
		// The client side writes its own message onto its socket as well.
		InputStream fromClient = shadowOf(client).getOutputStreamSink();
		byte[] written = new byte[fromClient.available()];
		fromClient.read(written);
		assertTrue(new String(written).startsWith("客户端设备"));
	}

	@Test
	public void serverStopsForGoodWhenTheScreenClosesAndReportsAFailedSend() throws Exception {
		BluetoothSocket incoming = serveClient(assertDiscoverableRequest(open(true)), "00:11:22:33:44:66", "POS-GONE");
		shadowOf(incoming).getOutputStreamSink().close(); // the client is gone before the server sends
		waitForLog("与客户端完成连接");
		// Sending to the closed sink fails, and the server logs its error state.
		waitForLog("蓝牙服务端状态:连接出错");

		BTManager manager = ReflectionHelpers.getField(screen, "mBTManager");
		BTServer server = manager.getBTServer();
		// Destroying the screen must shut the server down. The 1500 ms sleep gives its thread time
		// to stop before the state is read, and NONE shows it did not start again.
		controller.pause().stop().destroy();
		Thread.sleep(1500);
		assertEquals(BTServer.S_STATE_NONE, server.getState());
	}

	private void sendPairingRequest(BluetoothDevice peer) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BTManager.ACTION_PAIRING_REQUEST)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, peer)
				.putExtra("android.bluetooth.device.extra.PAIRING_KEY", 1234));
		AppStart.idle();
	}

	@Test
	public void pairingRequestIsAnsweredWithItsPinOnlyWhenTheUserAgrees() {
		open(true);
		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:88");
		shadowOf(peer).setName("POS-PAIR");
		sendPairingRequest(peer);
		assertTrue(log().contains("请求配对设备名：POS-PAIR，配对码：1234"));
		assertEquals(null, shadowOf(peer).getPin());
		// The dialog's negative button must leave the PIN unset.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.idle();
		assertEquals(null, shadowOf(peer).getPin());

		sendPairingRequest(peer);
		// A fresh request answered with the positive button sets the PIN to the key's decimal text
		// as bytes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.idle();
		assertArrayEquals("1234".getBytes(), shadowOf(peer).getPin());
	}

	@Test
	public void aclConnectionReportsTheSignalOnlyWhenGiven() {
		open(true);
		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
		// Without EXTRA_RSSI, no signal line is logged.
		AppStart.idle();
		assertFalse(log().contains("蓝牙信号"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, peer).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
		AppStart.idle();
		assertTrue(log().contains("蓝牙信号：-60"));
	}
}
