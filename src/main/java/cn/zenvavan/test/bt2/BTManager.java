/*
 * Wraps the device's default Bluetooth adapter for one Activity and turns adapter and device
 * broadcasts into calls on a BTCallback. The constructor registers one receiver for seven
 * broadcast actions. openBT and reqDiscoverable launch system requests whose results return only
 * if the host Activity forwards onActivityResult here. startServer, scanOrConnectServerDevice and
 * connectServer create a BTServer or BTClient on first use, and both share one Handler whose
 * messages are passed to the callback through handleMessage. onDestroy stops both and unregisters
 * the receiver, so it must run once when the Activity is destroyed.
 */
package cn.zenvavan.test.bt2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Implements Handler.Callback so that messages posted by BTServer and BTClient to mHandler end up
 * in this class's handleMessage.
 */
public class BTManager implements Handler.Callback {

    /* 服务端 手机会弹出是否允许这个手机连接 鉴权信息 */
    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    /* 配对请求中的配对密钥 */
    private static final String PAIRING_KEY = "android.bluetooth.device.extra.PAIRING_KEY";

    /** 打开蓝牙请求 **/
    public static final int REQCODE_ENABLE = 10023;
    /** 使本机可被发现 请求 对应requestCode参数 **/
    public static final int REQCODE_DISCOVERABLE = 10024;

    /**
     * Gets its priority and its seven actions in the constructor, just before the receiver is
     * registered with it.
     */
    private IntentFilter mIntentFilter = new IntentFilter();

    /**
     * The Activity is used to register the receiver, to start the enable and discoverable requests
     * for a result, and to host the pairing dialog.
     */
    private Activity context;
    /**
     * Never null once the constructor returns, because the constructor throws when no callback is
     * given; the receiver and handleMessage call it without checks.
     */
    private BTCallback mBTCallback = null;

    /**
     * Created on the first startServer and reset to null by destoryServer, so the next start
     * builds a new server.
     */
    private BTServer mBTServer = null;

    /**
     * Created on the first connect or scan call and reset to null by destoryClient.
     */
    private BTClient mBTClient = null;

    public interface BTCallback {

        /** 请求使能蓝牙  resultCode ==> true 表示允许请求  false 表示不允许请求 **/
        void onReqEnable(boolean resultCode);

        /** 使本机可被发现 请求 对应requestCode参数 ,如果resultCode>0 表示请求成功 可提示时间，否则请求失败 **/
        void onDiscoverable(boolean isDiscoverable);

        // 蓝牙状态广播
        /** 状态改变广播 **/
        void onStateChanged(int state, int prestate);

        /** scan模式改变广播 **/
        void onScanModeChanged(int state, int prestate);

        // 搜索发现蓝牙
        /** 发现一个蓝牙设备 **/
        void onFoundDevice(BluetoothDevice device);

        /** 发现BOND状态改变 **/
        void onBondStateChanged(BluetoothDevice device, int state, int prestate);

        /** 配对请求 服务端 **/
        void onPairingRequest(BluetoothDevice device, int key);

        /** 完成搜索 **/
        void onFinishedDiscovery();

        /** 蓝牙client 连接信号质量监控 rssi **/
        void onACLConnected(short rssi);

        // 连接蓝牙
        /** 链接消息回调 **/
        void handleMessage(Message msg);
    }

    /**
     * Non-null for any constructed instance, because the constructor throws when getDefaultAdapter
     * returns null.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Built in the constructor with this class as callback, and handed to every BTServer and
     * BTClient this class creates.
     */
    private Handler mHandler;

    // 蓝牙状态广播接收器
    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        // 蓝牙设备搜索 EXTRA_ACTION FOUND BluetoothDevice.EXTRA_DEVICE
        // 蓝牙状态变化广播 BluetoothAdapter.EXTRA_STATE BluetoothAdapter
        // .EXTRA_PREVIOUS_STATE
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, because the receiver is registered without a Handler; each
            // branch reads its extras with a default and forwards them to the callback.
            BluetoothDevice btd;
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) { // 搜索发现设备时，
                btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // 获取蓝牙设备
                mBTCallback.onFoundDevice(btd);

            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int i = BluetoothDevice.BOND_NONE;
                int ipre = BluetoothDevice.BOND_NONE;
                // A missing extra becomes BOND_NONE, so the callback always gets a state value.
                i = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);// 本次绑定状态
                ipre = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);// 上次绑定状态
                mBTCallback.onBondStateChanged(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), i, ipre);

            } else if (action.equals(ACTION_PAIRING_REQUEST)) { // 服务端发送请求配对
                // The pairing key defaults to -1 when the broadcast has no key extra.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int pairingKey = intent.getIntExtra(PAIRING_KEY, -1);
                // 用户确认后才完成配对
                new AlertDialog.Builder(BTManager.this.context)
                        .setMessage("是否与" + device.getName() + "配对？配对码：" + pairingKey)
                        .setPositiveButton("配对", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Pairing happens only if the user taps the positive button; the
                                // key goes in as decimal text, so a key of 123456 is passed as
                                // "123456".
                                ClsUtils.pair(device.getAddress(), String.valueOf(pairingKey));
                            }
                        })
                        .setNegativeButton("取消", null).show();
                // Called right after show(), so the callback gets the request before the user
                // chooses, and whatever the user chooses.
                mBTCallback.onPairingRequest(device, pairingKey);
            } else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) { // 扫描模式改变
                int nscan = BluetoothAdapter.SCAN_MODE_NONE;
                int preModel = BluetoothAdapter.SCAN_MODE_NONE;
                // Both scan modes default to SCAN_MODE_NONE when the extras are missing.
                nscan = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
                preModel = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
                mBTCallback.onScanModeChanged(nscan, preModel);

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int nBluState = BluetoothAdapter.STATE_OFF;
                int npreBluState = BluetoothAdapter.STATE_OFF;
                // Both states default to STATE_OFF when the extras are missing.
                nBluState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                npreBluState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
                mBTCallback.onStateChanged(nBluState, npreBluState);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mBTCallback.onFinishedDiscovery();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // ACL-connected broadcasts often carry no RSSI, so the callback fires only when
                // that key is present.
                Bundle b = intent.getExtras();
                // 连接广播通常不带信号强度，没有时不报告
                if (b != null && b.containsKey(BluetoothDevice.EXTRA_RSSI)) {
                    short btRSSI = b.getShort(BluetoothDevice.EXTRA_RSSI);
                    mBTCallback.onACLConnected(btRSSI);
                }

            }

        }
    };

    /**
     * 初始化本机蓝牙
     *
     * @throws Exception
     *             异常
     */
    public BTManager(Activity ctx, BTCallback btCallback) throws Exception {
        // Fields are set before the checks, and the two failures are thrown as RuntimeException
        // even though the signature declares Exception.
        this.context = ctx;
        this.mBTCallback = btCallback;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null)
            throw new RuntimeException("没有蓝牙设备");
        if (mBTCallback == null)
            throw new RuntimeException("初始化失败，缺少回调对象");

        // Handler(Callback) binds to the Looper of the calling thread, so the constructor must run
        // on a thread that has one, such as the UI thread.
        mHandler = new Handler(this);

        // After the filter gets its priority and the seven actions handled in onReceive, the
        // receiver is registered with it.
        mIntentFilter.setPriority(1000);
        mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND); // 蓝牙设备搜索 EXTRA_ACTION FOUND BluetoothDevice.EXTRA_DEVICE
        mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); // 蓝牙设备捆绑 EXTRA_BOND_STATE BluetoothDevice
        mIntentFilter.addAction(ACTION_PAIRING_REQUEST); // 配对请求 请求用户同意服务端 BluetoothDevice.EXTRA_DEVICE BluetoothDevice.PAIRING_VARIANT
        mIntentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); // 蓝牙模式广播 EXTRA_SCAN_MODE BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 蓝牙状态变化广播 BluetoothAdapter.EXTRA_STATE BluetoothAdapter .EXTRA_PREVIOUS_STATE
        mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

        // 注册蓝牙改变
        context.registerReceiver(searchDevices, mIntentFilter);

    }

    /**
     * Returns the same adapter as getBluetoothAdapter.
     */
    public BluetoothAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Stops the server and the client before unregistering the receiver; calling this a second
     * time makes unregisterReceiver throw, because the receiver is no longer registered.
     */
    public void onDestroy() {
        destoryServer();
        destoryClient();
        context.unregisterReceiver(searchDevices);
        System.gc();

    }

    /**
     * Stops the running server if there is one, then drops it so a later startServer builds a new
     * BTServer.
     */
    public void destoryServer() {
        if (mBTServer != null) {
            mBTServer.stop();
        }
        mBTServer = null;
    }

    /**
     * Disconnects any client, then drops it so the next connect creates a new BTClient.
     */
    public void destoryClient() {
        if (mBTClient != null) {
            mBTClient.disConnected();
        }
        mBTClient = null;
    }

    /** 放到需要请求意向的Activity onActivityResult中 **/
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes are ignored, so the host can pass every onActivityResult
        // call through here.
        switch (requestCode) {

            case REQCODE_ENABLE:
                mBTCallback.onReqEnable(resultCode == Activity.RESULT_OK);
                break;
            case REQCODE_DISCOVERABLE:
                // For a discoverable request, the system returns the granted duration in seconds
                // as the result code, or RESULT_CANCELED (0) when the user refuses; a result of
                // 300 gives true and 0 gives false.
                mBTCallback.onDiscoverable(resultCode > 0);
                break;

            default:
                break;
        }

    }

    /** 打开蓝牙 **/
    public void openBT() {

        // Shows the system prompt to turn Bluetooth on; the answer returns through
        // onActivityResult with REQCODE_ENABLE.
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivityForResult(enableIntent, REQCODE_ENABLE);

    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mAdapter;
    }

    /** 关闭蓝牙 **/
    public void closeBT() {
        if (hasBT()) {
            // Turns the adapter off directly, with no prompt; the change is reported later through
            // ACTION_STATE_CHANGED.
            mAdapter.disable();
        }
    }

    /**
     * Always true for a constructed instance, since the constructor rejects a null adapter.
     */
    public boolean hasBT() {
        return mAdapter != null;
    }

    public boolean isEnabled() {
        return hasBT() && mAdapter.isEnabled();
    }

    /** 使本机可被发现 其他的蓝牙设备,使用这个方法后，会弹出一个提示框，让用户选择 **/
    public void reqDiscoverable(int duration) {
        // The duration in seconds is passed to the system prompt; the outcome returns through
        // onActivityResult with REQCODE_DISCOVERABLE.
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        context.startActivityForResult(discoverableIntent, REQCODE_DISCOVERABLE);
    }

    /**
     * 启动一个服务
     */
    public void startServer() {

        // Reuses an existing server; BTServer.start itself stops and restarts it when it is not
        // idle.
        if (mAdapter == null)
            return;
        if (mBTServer == null)
            mBTServer = new BTServer(mAdapter, mHandler);
        mBTServer.start();
    }

    public BTServer getBTServer() {
        return mBTServer;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false lets the Handler go on to its own handleMessage after the callback has
        // seen the message.
        mBTCallback.handleMessage(msg);
        return false;
    }

    /**
     * 搜索 然后主动连接目标设备
     */
    public void scanOrConnectServerDevice(String name) {

        // Creates the client on first use with the shared adapter and Handler, then lets it scan
        // for or connect to the device with this name.
        if (mBTClient == null)
            mBTClient = new BTClient(mAdapter, mHandler);
        mBTClient.scanOrConnectDevice(name);

    }

    /** 连接设备 **/
    public void connectServer(BluetoothDevice d) {
        // Creates the client on first use, the same way as scanOrConnectServerDevice, then
        // connects straight to the given device.
        if (mBTClient == null)
            mBTClient = new BTClient(mAdapter, mHandler);
        mBTClient.connect(d);
    }

    public BTClient getBTClient() {
        return mBTClient;
    }
}
