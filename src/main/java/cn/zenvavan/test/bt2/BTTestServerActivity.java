/*
 * Runs a Bluetooth self-test that brings the adapter up as a server and then connects back to its
 * peer as a client, logging every step to a scrolling text view. onCreate enables Bluetooth or
 * asks for discoverability, and the callbacks chain from there: enabled leads to discoverable,
 * discoverable starts the server, and a server connection records the peer's name. After that it
 * greets the peer and scans for or connects to that same device. Server and client events share
 * one handleMessage, and ServerBTName links the server side to the client side.
 */
package cn.zenvavan.test.bt2;

import telrinix.factory.test.R;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class BTTestServerActivity extends Activity {
	private static final String tag = "BT2.1";
	private TextView tv_log;
	private ScrollView sv_main;
	private BTManager mBTManager;
	/**
	 * Null until the server reports a connection; it then holds the connected peer's name, which
	 * is used both in log text and to pick the device to connect back to.
	 */
	private String ServerBTName;
	/**
	 * Every callback runs against the views set in onCreate, so the views must exist before
	 * BTManager can deliver events.
	 */
	private BTManager.BTCallback btCallback = new BTManager.BTCallback() {
		@Override
		public void onStateChanged(int state, int preState) {

		}

		@Override
		public void onScanModeChanged(int scanMode, int preScanMode) {

		}

		@Override
		public void onReqEnable(boolean open) {
			tv_log.append("打开蓝牙设备：" + open + "\n");
			// If enabling was refused, the chain stops here, and neither discoverability nor the
			// server is started.
			if (open) {
				tv_log.append("设置蓝牙设备可见时间300秒\n");
				// Requests 300 seconds of visibility; the outcome arrives later through
				// onDiscoverable.
				mBTManager.reqDiscoverable(300);
			}
			sv_main.fullScroll(ScrollView.FOCUS_DOWN);
		}

		@Override
		public void onPairingRequest(BluetoothDevice device, int pairingKey) {
			tv_log.append("蓝牙设备接收到配对请求,请求配对设备名：" + device.getName() + "，配对码：" + pairingKey + "\n");
		}

		@Override
		public void onFoundDevice(BluetoothDevice device) {
			// connect only while the client is scanning for the known peer
			if (ServerBTName != null && mBTManager.getBTClient() != null
					&& mBTManager.getBTClient().getScanState() == BTClient.C_SCAN_STARTED
					&& ServerBTName.equals(device.getName())) {
				// The scan is stopped before connecting, so no more discoveries can trigger a
				// second connectServer for the same device.
				mBTManager.getBTClient().stopScan();
				mBTManager.connectServer(device);
			}
		}

		@Override
		public void onFinishedDiscovery() {
		}

		@Override
		public void onDiscoverable(boolean discoverable) {
			tv_log.append("蓝牙设备可见:" + discoverable + "\n");
			// The server is started only once the device is visible; if discoverability is
			// refused, no server is started.
			if (discoverable) {
				tv_log.append("开启蓝牙服务端..." + discoverable + "\n");
				mBTManager.startServer();
			}
		}

		@Override
		public void onBondStateChanged(BluetoothDevice device, int bondState, int preBondState) {

		}

		@Override
		public void onACLConnected(short rssi) {
			tv_log.append("蓝牙信号：" + rssi + "\n");
			sv_main.fullScroll(ScrollView.FOCUS_DOWN);
		}

		@Override
		public void handleMessage(Message msg) {
			// BTServer and BTClient constants are switched on together, so their values must not
			// collide or a client state would run a server branch.
			switch (msg.what) {
			case BTServer.S_STATE_INIT_PRE:
				tv_log.append("蓝牙服务端状态:" + "开始初始化蓝牙服务端\n");
				break;
			case BTServer.S_STATE_INIT_ERR:
				tv_log.append("蓝牙服务端状态:" + "初始化蓝牙服务端出错\n");
				break;
			case BTServer.S_STATE_INIT_FINISHED:
				tv_log.append("蓝牙服务端状态:" + "完成初始化蓝牙服务端\n");
				break;
			case BTServer.S_STATE_WAIT_CONNECT:
				tv_log.append("蓝牙服务端状态:" + "等待客户端连接\n");
				break;
			case BTServer.S_STATE_CONNECT_ERR:
				tv_log.append("蓝牙服务端状态:" + "连接出错\n");
				break;
			case BTServer.S_STATE_CONNECTING: {
				BluetoothDevice bd = (BluetoothDevice) msg.obj;
				tv_log.append("蓝牙服务端状态:" + "正在连接客户端>>" + bd.getName() + "\n");
			}
				break;
			case BTServer.S_STATE_CONNECTED: {
				tv_log.append("蓝牙服务端状态:" + "与客户端完成连接\n");
				BluetoothDevice bd = (BluetoothDevice) msg.obj;
				// From here on, client-side log lines and the onFoundDevice match use this name.
				ServerBTName = bd.getName();
				BTServer bts = mBTManager.getBTServer();
				String log = String.format("服务端设备%s向客户端设备%s发送消息！\n", mBTManager.getAdapter().getName(), ServerBTName);
				// The server greets the peer first, then starts the reverse client connection to
				// that same device name.
				bts.sendMsg2Client(log.getBytes());
				tv_log.append("判断设备" + ServerBTName + "是否可见，并连接...\n");
				mBTManager.scanOrConnectServerDevice(ServerBTName);
			}
				break;
			case BTServer.S_ACTION_WRITE_MSG:
				// The bytes just sent are echoed to the log; the text already ends with a newline.
				tv_log.append(new String((byte[]) msg.obj));
				break;
			case BTServer.S_ACTION_READ_MSG: {
				byte[] data = (byte[]) msg.obj;
				tv_log.append("蓝牙服务端收到消息:" + data + "\n");
				if (data != null) {
					String strData = new String(data);
					String log = String.format("设备%s从设备%s接收到消息！\n", mBTManager.getAdapter().getName(), ServerBTName);
					tv_log.append(log);
					tv_log.append("接收消息内容:" + strData + "\n");
				}
			}
				break;
			case BTServer.S_STATE_CONNECTED_LOST:
				tv_log.append("蓝牙服务端状态:" + "失去与客户端的连接\n");
				// A dropped server link also tears down the client half of the test.
				mBTManager.destoryClient();
				break;
			case BTClient.C_STATE_DISCONNECTED:
				tv_log.append("蓝牙客户端状态，与服务端设备" + ServerBTName + "连接断开！" + msg.obj + "\n");
				break;
			case BTClient.C_STATE_CONNECTING: {
				BluetoothDevice dev = (BluetoothDevice) msg.obj;
				tv_log.append(String.format("蓝牙客户端状态，正在连接服务端设备%s\n", dev.getName()));
			}
				break;
			case BTClient.C_STATE_INIT_ERR:
				tv_log.append("蓝牙客户端状态，初始化服务端连接失败！" + msg.obj + "\n");
				// A failed client setup discards the client, so later events go to a fresh client
				// or none.
				mBTManager.destoryClient();
				break;
			case BTClient.C_STATE_CONNECTED: {
				BluetoothDevice dev = (BluetoothDevice) msg.obj;
				tv_log.append("蓝牙客户端状态，连接服务端设备" + dev.getName() + "成功！\n");
			}
				break;
			case BTClient.C_STATE_CONNECT_ERR:
				tv_log.append("蓝牙客户端状态，连接服务端失败！" + msg.obj + "\n");
				mBTManager.destoryClient();
				break;
			case BTClient.C_STATE_CONNECTED_LOST:
				tv_log.append("蓝牙客户端状态，失去与服务端设备" + ServerBTName + "的连接！" + msg.obj + "\n");
				mBTManager.destoryClient();
				break;
			case BTClient.C_STATE_STREAM_OPENING:
				tv_log.append("蓝牙客户端状态，正在与服务端设备" + ServerBTName + "建立通讯通道！\n");
				break;
			case BTClient.C_STATE_STREAM_ERR:
				tv_log.append("蓝牙客户端状态，与服务端设备" + ServerBTName + "建立通讯通道失败！" + msg.obj + "\n");
				break;
			case BTClient.C_STATE_STREAM_OPENED: {
				tv_log.append("蓝牙客户端状态，与服务端设备" + ServerBTName + "建立通讯通道成功！\n");
				BTClient btc = mBTManager.getBTClient();
				String log = String.format("客户端设备%s向服务端设备%s发送消息！\n", mBTManager.getAdapter().getName(), ServerBTName);
				// Once the client stream is open, the client sends its greeting, which completes
				// the exchange in both directions.
				btc.write(log.getBytes());
			}
				break;
			case BTClient.C_ACTION_READ_MSG: {
				byte[] data = (byte[]) msg.obj;
				tv_log.append("蓝牙客户端收到消息:" + data + "\n");
				if (data != null) {
					String strData = new String(data);
					String log = String.format("客户端设备%s从服务端设备%s接收到消息！\n", mBTManager.getAdapter().getName(), ServerBTName);
					tv_log.append(log);
					tv_log.append("接收消息内容:" + strData + "\n");
				}
			}
				break;
			case BTClient.C_ACTION_WRITE_MSG:
				tv_log.append(new String((byte[]) msg.obj));
				break;
			case BTClient.C_SCAN_STARTED:
				tv_log.append("蓝牙客户端状态，正在扫描可以连接的设备...\n");
				break;
			case BTClient.C_SCAN_STOPPED:
				tv_log.append("蓝牙客户端状态，停止扫描设备！\n");
				break;
			}
			// Runs after every message, including unknown codes, so the newest log line stays in
			// view.
			sv_main.fullScroll(ScrollView.FOCUS_DOWN);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt);
		tv_log = (TextView) findViewById(R.id.tv_log);
		sv_main = (ScrollView) findViewById(R.id.sv_main);
		try {
			mBTManager = new BTManager(BTTestServerActivity.this, btCallback);
			// An adapter that is already on skips the enable step and goes straight to requesting
			// discoverability; without an adapter, the only result is the log line.
			if (mBTManager.hasBT()) {
				if (!mBTManager.isEnabled()) {
					mBTManager.openBT();
				} else {
					tv_log.append("设置蓝牙设备可见时间300秒\n");
					mBTManager.reqDiscoverable(300);
				}
			} else {
				Log.d(tag, "没有蓝牙设备！");
				tv_log.append("没有蓝牙设备！\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(BTTestServerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mBTManager is null if its constructor threw, so the release is skipped in that case.
		if (mBTManager != null)
			mBTManager.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mBTManager != null) {
			// Results are passed on to BTManager unchanged; the null check covers the case where
			// construction failed.
			mBTManager.onActivityResult(requestCode, resultCode, data);
		}
	}

}
