/*
 * Runs an RFCOMM listening server that takes one client connection and then streams that client's
 * incoming bytes to a Handler. Every state change and read or write goes out as a Handler message
 * whose what is one of the S_STATE or S_ACTION codes, and whose obj is a device, an error text or
 * a byte array. start builds an AcceptThread, whose constructor opens the server socket and whose
 * run loop accepts until the state is connected. connecting then starts a ConnectedThread, which
 * takes the socket streams and reads in a loop. A read failure while connected runs stop and then
 * start to listen again. The socket, the server socket and the streams are fields shared by the
 * caller's thread and both worker threads.
 */
package cn.zenvavan.test.bt2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BTServer {

    private static final String tag = "BluetoothServer";
    /**
     * A client must connect with this same UUID to reach the socket opened by
     * listenUsingRfcommWithServiceRecord.
     */
    private static final UUID MY_UUID_SECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String NAME_SECURE = "BluetoothChatSecure";

    /**
     * State codes run from 1000 to 1008 and action codes from 1009 to 1011, so every message what
     * is distinct and the handler can switch on it.
     */
    public static final int S_STATE_NONE = 1000;
    public static final int S_STATE_INIT_PRE = 1000 + 1;
    public static final int S_STATE_INIT_ERR = 1000 + 2;
    public static final int S_STATE_INIT_FINISHED = 1000 + 3;
    public static final int S_STATE_WAIT_CONNECT = 1000 + 4;
    public static final int S_STATE_CONNECT_ERR = 1000 + 5;
    public static final int S_STATE_CONNECTING = 1000 + 6;
    public static final int S_STATE_CONNECTED = 1000 + 7;
    public static final int S_STATE_CONNECTED_LOST = 1000 + 8;

    public static final int S_ACTION_NONE = 1000 + 9;
    public static final int S_ACTION_READ_MSG = 1000 + 10;
    public static final int S_ACTION_WRITE_MSG = 1000 + 11;

    private BluetoothAdapter mAdapter;
    private Handler mHandler;
    private AcceptThread mSecureAcceptThread;
    private ConnectedThread mConnectedThread;

    // 两种 方式 一种是普通启动 默认

    /** true 是反射模式 **/
    private boolean isReflex = false;
    /**
     * Used only when isReflex is true, as the channel passed to listenUsingRfcommOn.
     */
    private int lstPort = 11;// 默认监听端口

    /**
     * Size of each read chunk: 10240 bytes by default. setBufferSize affects only ConnectedThreads
     * that start reading after the call, because the buffer is allocated when run starts.
     */
    private int bufferSize = 1024 * 10;

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    /** 创建服务端 默认使用普通方式监听 **/
    BTServer(BluetoothAdapter mAdapter, Handler h) {
        // Starts in S_STATE_NONE, so the first start() does not call stop().
        this.mAdapter = mAdapter;
        this.mHandler = h;
        this.state = S_STATE_NONE;
    }

    /**
     * Sets the channel used by the reflective listen path.
     */
    BTServer(BluetoothAdapter adapter, Handler h, int port) {
        this(adapter, h);
        lstPort = port;
    }

    ;

    private int state = S_STATE_NONE;

    public synchronized int getState() {
        return state;
    }

    /**
     * Synchronized on the server so state writes and reads do not interleave; each call also posts
     * a message whose what equals the new state.
     */
    private synchronized void setState(int state, Object o, Bundle bundle) {
        this.state = state;
        if (mHandler != null) {
            android.os.Message msg = mHandler.obtainMessage(state);
            msg.obj = o;
            if (bundle != null) // 设置服务端信号
                msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Any non-idle state is stopped first, and stop clears mSecureAcceptThread, so a new
     * AcceptThread is created; for example, after a connection is lost the state is
     * CONNECTED_LOST, so start stops and listens again.
     */
    public synchronized void start() {
        if (state != S_STATE_NONE) {
            stop();
        }
        if (mSecureAcceptThread == null) {
            mSecureAcceptThread = new AcceptThread();
            mSecureAcceptThread.start();
        }

    }

    public synchronized void stop() {

        // CONNECTED_LOST is set before the server socket is closed, so when the accept thread's
        // accept() fails its state is no longer WAIT_CONNECT and it reports no error.
        setState(S_STATE_CONNECTED_LOST, null, null);

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread.interrupt();
            mConnectedThread = null;
        }
        if (mSecureAcceptThread != null) {
            // interrupt() does not unblock accept(); the accept thread ends when the server socket
            // is closed below, which makes accept() throw.
            mSecureAcceptThread.interrupt();
            mSecureAcceptThread = null;
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
            // NONE is posted only if both closes succeed; otherwise the state stays
            // CONNECTED_LOST, and a later start() calls stop() again.
            setState(S_STATE_NONE, "停止服务", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written by the accept thread and read by connecting and ConnectedThread; cleared by stop.
     */
    private BluetoothSocket socket;
    private BluetoothServerSocket mServerSocket;

    private class AcceptThread extends Thread {
        /**
         * Runs on the thread that calls start(), inside its lock, so the listen socket is open (or
         * has failed) before the thread starts; after a failure mServerSocket stays null and run
         * returns at once.
         */
        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                setState(S_STATE_INIT_PRE, null, null);
                if (isReflex) {

                    // 需要手动配对
                    Method m = mAdapter.getClass().getMethod("listenUsingRfcommOn",
                            new Class[]{int.class});
                    // The reflective path calls the adapter's listenUsingRfcommOn with the fixed
                    // channel and no service record.
                    tmp = (BluetoothServerSocket) m.invoke(mAdapter, lstPort);

                } else {

                    // 使用服务端
                    tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE,
                            MY_UUID_SECURE);

                }

            } catch (Exception e) {
                e.printStackTrace();

                setState(S_STATE_INIT_ERR, e.getMessage(), null);
                return;
            }

            mServerSocket = tmp;

            setState(S_STATE_INIT_FINISHED, null, null);

        }

        /**
         * Loops until a connection reaches CONNECTED: a successful ConnectedThread constructor
         * sets that state inside connecting, so the loop ends after the first working client; a
         * stream failure leaves CONNECT_ERR, and accepting goes on.
         */
        public void run() {
            if (mServerSocket == null)
                return;
            setState(S_STATE_WAIT_CONNECT, null, null);
            while (state != S_STATE_CONNECTED) {
                try {
                    if (mServerSocket != null)
                        socket = mServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only a failure while still waiting is reported, so a close caused by stop()
                    // stays silent.
                    if (state == S_STATE_WAIT_CONNECT) {
                        setState(S_STATE_CONNECT_ERR, e.getMessage(), null);
                    }
                    return;
                }

                // 如果接上
                connecting();
                try {
                    // Waits 500 ms before the loop checks the state again.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized with stop and start; any earlier ConnectedThread is cancelled before the new
     * one takes the accepted socket.
     */
    private synchronized void connecting() {
        if (socket != null) {
            BluetoothDevice bd = socket.getRemoteDevice();
            setState(S_STATE_CONNECTING, bd, null);
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            mConnectedThread = new ConnectedThread();
            mConnectedThread.start();
        }
    }

    private OutputStream mOutStream;
    private InputStream mInStream;

    private int action = S_ACTION_NONE;

    /**
     * Posts a message whose what is the action code and whose obj is the data; unlike setState it
     * is not synchronized.
     */
    private void setAction(int action, Object obj) {
        this.action = action;
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(this.action);
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }

    private class ConnectedThread extends Thread {
        /**
         * Volatile because cancel() clears it from another thread, and the read loop checks it on
         * each pass.
         */
        public volatile boolean isInit = false;

        /**
         * Runs on the accept thread through connecting(), so the CONNECTED or CONNECT_ERR message
         * is sent before the read thread starts.
         */
        public ConnectedThread() {
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();

            } catch (IOException e) {
                e.printStackTrace();
                // 关闭前先记下远端设备
                BluetoothDevice remoteDevice = socket != null ? socket.getRemoteDevice() : null;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    socket = null;
                }
                cancel();
                setState(S_STATE_CONNECT_ERR, remoteDevice, null);
                return;
            }
            isInit = true;
            setState(S_STATE_CONNECTED, socket.getRemoteDevice(), null);

        }

        /**
         * isInit is cleared before the streams are closed, so the read failure this causes is seen
         * as deliberate and does not restart the server.
         */
        protected void cancel() {
            try {
                if (isInit) {
                    isInit = false;
                    this.interrupt();
                }
                if (mInStream != null)
                    mInStream.close();
                if (mOutStream != null)
                    mOutStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // One buffer per connection; each read is copied into an array of exactly the bytes
            // read, so a 5-byte read posts a 5-byte array, untouched by later reads into the
            // shared buffer.
            byte[] buffer = new byte[bufferSize];
            int bytes = 0;
            while (isInit) {
                try {
                    if (mInStream != null)
                        bytes = mInStream.read(buffer);

                    byte[] alldata = new byte[bytes];
                    System.arraycopy(buffer, 0, alldata, 0, bytes);

                    setAction(S_ACTION_READ_MSG, alldata);

                    // A 300 ms pause between reads, so bytes that arrive in that time are
                    // delivered together in the next read.
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();

                    // 主动停止时不再重启服务
                    if (isInit) {
                        // Only an unexpected failure, with isInit still true, restarts listening.
                        connectionLost();
                    }
                }
            }
            isInit = false;
        }
    }

    private void connectionLost() {
        // Runs on the failing ConnectedThread; stop() cancels that thread, so once this returns
        // its loop sees isInit false and ends while the new AcceptThread listens.
        stop();
        start();
    }

    /**
     * Sends only while a ConnectedThread has its streams; a null array is ignored, a successful
     * write is echoed as S_ACTION_WRITE_MSG with the same array, and an IOException posts
     * CONNECT_ERR with the error text.
     */
    public synchronized void sendMsg2Client(byte[] by) {
        if (by == null)
            return;

        if (mConnectedThread != null && mConnectedThread.isInit) {
            if (mOutStream != null) {
                try {

                    mOutStream.write(by);

                    setAction(S_ACTION_WRITE_MSG, by);

                } catch (IOException e) {
                    e.printStackTrace();
                    setState(S_STATE_CONNECT_ERR, e.getMessage(), null);
                }
            }
        }
    }

}
