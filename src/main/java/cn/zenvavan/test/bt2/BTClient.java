/*
 * Runs the client side of a Bluetooth RFCOMM link and reports every step to a Handler.
 * scanOrConnectDevice either connects at once to a bonded device of the given name or starts
 * discovery. connect creates the socket and hands it to ConnectThread, which connects, opens both
 * streams, then posts each chunk it reads until it is interrupted or the stream fails. write uses
 * the output stream that thread publishes. disConnected interrupts the thread and closes the
 * socket, which ends its blocked read. This object's monitor guards scanState, socket, mOutStream
 * and mConnectThread.
 */
package cn.zenvavan.test.bt2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth client side of the test: finds the server device by name, connects to its RFCOMM
 * service and exchanges messages. Each state change and message goes to the handler as a code from
 * 2000 up, with its object in msg.obj.
 */
public class BTClient {
    /**
     * This is the standard Serial Port Profile UUID; the server must listen on the same one.
     */
    private static final UUID MY_UUID_SECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Codes run consecutively from 2000, so the handler can tell them apart from its other message
     * codes by value.
     */
    public static final int C_STATE_DISCONNECTED = 2000;
    public static final int C_STATE_CONNECTING = 2000 + 1;
    public static final int C_STATE_INIT_ERR = 2000 + 2;
    public static final int C_STATE_CONNECT_ERR = 2000 + 3;
    public static final int C_STATE_CONNECTED = 2000 + 4;
    public static final int C_STATE_CONNECTED_LOST = 2000 + 5;
    public static final int C_STATE_STREAM_OPENING = 2000 + 6;
    public static final int C_STATE_STREAM_ERR = 2000 + 7;
    public static final int C_STATE_STREAM_OPENED = 2000 + 8;
    public static final int C_ACTION_READ_MSG = 2000 + 9;
    public static final int C_ACTION_WRITE_MSG = 2000 + 10;
    public static final int C_SCAN_STARTED = 2000 + 11;
    public static final int C_SCAN_STOPPED = 2000 + 12;

    private BluetoothAdapter mAdapter;
    private Handler mHandler;
    private BluetoothSocket socket;
    private OutputStream mOutStream;
    private ConnectThread mConnectThread;
    /**
     * Changed only by scanOrConnectDevice and stopScan. A discovery that ends by itself leaves it
     * at C_SCAN_STARTED.
     */
    private int scanState = C_SCAN_STOPPED;
    /**
     * A single read delivers at most 10240 bytes, so a longer message reaches the handler in
     * several C_ACTION_READ_MSG parts.
     */
    private int bufferSize = 1024 * 10;

    BTClient(BluetoothAdapter adapter, Handler h) {
        this.mAdapter = adapter;
        this.mHandler = h;
    }

    /**
     * With no handler, events are dropped. Otherwise they run on the handler's thread, including
     * those sent from ConnectThread.
     */
    private void send(int what, Object o) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(what);
            msg.obj = o;
            mHandler.sendMessage(msg);
        }
    }

    public synchronized int getScanState() {
        return scanState;
    }

    /**
     * Connects to a bonded device of that name, else starts discovery; the activity then connects
     * to the device it finds.
     */
    public void scanOrConnectDevice(String name) {
        // The first bonded device whose name equals the argument wins. A device reporting a null
        // name never matches, and name itself must not be null.
        for (BluetoothDevice d : mAdapter.getBondedDevices()) {
            if (name.equals(d.getName())) {
                connect(d);
                return;
            }
        }
        synchronized (this) {
            scanState = C_SCAN_STARTED;
        }
        send(C_SCAN_STARTED, null);
        // Any running discovery is cancelled first, so startDiscovery begins a fresh one.
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        mAdapter.startDiscovery();
    }

    public void stopScan() {
        mAdapter.cancelDiscovery();
        synchronized (this) {
            scanState = C_SCAN_STOPPED;
        }
        send(C_SCAN_STOPPED, null);
    }

    public synchronized void connect(BluetoothDevice device) {
        send(C_STATE_CONNECTING, device);
        BluetoothSocket tmp;
        try {
            // This only creates a secure socket; the blocking connect happens on ConnectThread so
            // the caller is not held up.
            tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
        } catch (IOException e) {
            e.printStackTrace();
            send(C_STATE_INIT_ERR, e.getMessage());
            return;
        }
        socket = tmp;
        mConnectThread = new ConnectThread(tmp, device);
        mConnectThread.start();
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;
        private final BluetoothDevice mDevice;

        ConnectThread(BluetoothSocket socket, BluetoothDevice device) {
            mSocket = socket;
            mDevice = device;
        }

        @Override
        public void run() {
            // A running discovery slows a connection attempt, so it is stopped before connecting.
            mAdapter.cancelDiscovery();
            try {
                mSocket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                send(C_STATE_CONNECT_ERR, e.getMessage());
                return;
            }
            send(C_STATE_CONNECTED, mDevice);

            send(C_STATE_STREAM_OPENING, null);
            InputStream in;
            try {
                in = mSocket.getInputStream();
                // The stream is published under BTClient's lock so that write, which is
                // synchronized on the same object, sees it.
                synchronized (BTClient.this) {
                    mOutStream = mSocket.getOutputStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
                send(C_STATE_STREAM_ERR, e.getMessage());
                return;
            }
            send(C_STATE_STREAM_OPENED, null);

            byte[] buffer = new byte[bufferSize];
            // Interruption alone does not end a blocked read; disConnected also closes the socket
            // to make it throw.
            while (!isInterrupted()) {
                try {
                    int bytes = in.read(buffer);
                    // End of stream (-1) is turned into an IOException so it takes the same
                    // connection-lost path.
                    if (bytes < 0) {
                        throw new IOException("stream closed");
                    }
                    // The buffer is reused by the next read, so each event gets its own array of
                    // exactly the bytes read, e.g. 5 bytes read gives a 5-byte array.
                    byte[] alldata = new byte[bytes];
                    System.arraycopy(buffer, 0, alldata, 0, bytes);
                    send(C_ACTION_READ_MSG, alldata);
                } catch (IOException e) {
                    // After disConnected interrupts the thread, the exception caused by closing
                    // the socket is not reported as a lost connection.
                    if (!isInterrupted()) {
                        send(C_STATE_CONNECTED_LOST, e.getMessage());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Null data, or a call before the streams are open, is ignored silently. A write failure is
     * reported as C_STATE_CONNECT_ERR.
     */
    public synchronized void write(byte[] by) {
        if (by == null || mOutStream == null)
            return;
        try {
            mOutStream.write(by);
            send(C_ACTION_WRITE_MSG, by);
        } catch (IOException e) {
            e.printStackTrace();
            send(C_STATE_CONNECT_ERR, e.getMessage());
        }
    }

    public synchronized void disConnected() {
        // Interrupting before closing ensures the read failure that the close causes is not
        // reported as lost. C_STATE_DISCONNECTED is sent even when nothing was connected.
        if (mConnectThread != null) {
            mConnectThread.interrupt();
            mConnectThread = null;
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOutStream = null;
        send(C_STATE_DISCONNECTED, "断开连接");
    }
}
