/*
 * SIM and mobile-data test step: lists setup instructions, then on the begin button checks the SIM
 * state, turns Wi-Fi off and tries to enable mobile data before probing a server. simTest runs
 * synchronously on the click and appends its findings below the instructions through
 * updateLogInfo. Only an "ok" result starts the ToolsUtil.ckeck2Server probe, whose callback
 * dismisses the shared progress dialog and logs the outcome on the UI thread. The pass and fail
 * buttons save the item's status and pass position+1 to PsamActivity.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.comp.CheckNetwortCallback;
import cn.zenvavan.test.util.ToolsUtil;
import cn.zenvavan.test.vo.TestItemBean;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 功能说明：主要是SIM测试相关内容
 */
public class SimActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Items from testItemDao, or an empty list when the DAO returns null.
     */
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private TextView progressTopTv;
    private ProgressBar testProBar;
    /**
     * Zero-based index of this item, from the "position" extra; setTestRange and onClick both
     * require it to be in range.
     */
    private int position = 0;
    private TextView stapInfoTv;
    private Button btnCnoPass;
    private Button btnCpass;
    /**
     * Shown while the connection check runs; it is dismissed at once when simTest fails, otherwise
     * in the server callback.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sim);
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        position = getIntent().getExtras().getInt("position", 0);
        pd = new ProgressDialog(this);

        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
        testProBar.setMax(dataList.size());
        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);
        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        setTestRange();

        findViewById(R.id.btn_begin).setOnClickListener(this);
    }

    /**
     * The label shows one-based progress (position 0 of 8 items gives 1/8), followed by the item
     * name and four fixed setup steps.
     */
    private void setTestRange() {
        progressTopTv.setText(new StringBuilder().append(position + 1).append("/").append(dataList.size()).toString());
        testProBar.setProgress(position + 1);

        TestItemBean item = (TestItemBean) dataList.get(position);
        StringBuilder sb = new StringBuilder();
        sb.append(item.itemName).append(":\n");
        sb.append("1、首先确认设备装上SIM卡。\n")
                .append("2、确认设备wifi为关闭状态。\n")
                .append("3、确认设备移动网络为开启状态。\n")
                .append("4、点击测试连接服务器按钮，测试数据通信。\n");
        stapInfoTv.setText(sb.toString());
    }

    /**
     * Rebuilds the whole text as existing text, newline, message, newline. From "A", logging "B"
     * gives "A\nB\n", and logging "C" next gives "A\nB\n\nC\n", so later entries end up separated
     * by a blank line.
     */
    private void updateLogInfo(String msg) {
        String logText = stapInfoTv.getText().toString();
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuilder(logText).append("\n").toString());
        sb.append(new StringBuilder(msg).append("\n").toString());
        stapInfoTv.setText(sb.toString());
    }

    /**
     * Returns "ok" only when the SIM is ready and mobile data is connected or could be switched
     * on; otherwise an error message, or an empty string when there is no telephony service.
     */
    private String simTest() {
        StringBuilder sb = new StringBuilder();
        String result = "";
        // 检测SIM卡插入情况
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the result is the empty string, which onClick treats as
        // failure like any value other than "ok".
        if (tManager == null) {
            updateLogInfo("未检测设备插入SIM卡");
            return sb.toString();
        }
        String[] simState = getResources().getStringArray(R.array.simState);
        sb.append(simState[tManager.getSimState()]);
        if (tManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Matching step 2 of the instructions, Wi-Fi is switched off when on, leaving mobile
            // data as the network to test.
            if (mWifi.isWifiEnabled())
                mWifi.setWifiEnabled(false);
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Only a present but not connected mobile network triggers the enable attempt; a
            // connected one, or a null NetworkInfo, goes straight to the success branch.
            if (mobile != null && mobile.getState() != NetworkInfo.State.CONNECTED) {
                // True here only means the reflective call returned without throwing, not that a
                // connection is already up.
                boolean isOpen = setMobileData(true);
                if (isOpen) {
                    updateLogInfo("移动数据连接成功");
                    result = "ok";
                } else {
                    updateLogInfo("打开移动网络失败");
                    result = "打开移动网络失败";
                }
            } else {
                updateLogInfo("移动数据连接成功");
                result = "ok";
            }
        } else {
            updateLogInfo("SIM卡没有准备好");
            result = "SIM卡没有准备好";
        }
        return result;
    }

    /** 移动数据设置 */
    public boolean setMobileData(boolean enable) {
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> ownerClass = mConnectivityManager.getClass();
            Class[] argsClass = new Class[1];
            argsClass[0] = boolean.class;
            Method method;
            method = ownerClass.getMethod("setMobileDataEnabled", argsClass);

            method.invoke(mConnectivityManager, enable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("移动数据设置错误: " + e.toString());
        }
        return false;
    }

    /** 移动数据状态获取 */
    public boolean getMobileDataState(Object[] arg) {
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> ownerClass = mConnectivityManager.getClass();
            Class[] argsClass = null;
            if (arg != null) {
                argsClass = new Class[1];
                argsClass[0] = arg.getClass();
            }
            Method method = ownerClass.getMethod("getMobileDataEnabled", argsClass);
            Boolean isOpen = (Boolean) method.invoke(mConnectivityManager, arg);
            return isOpen;
        } catch (Exception e) {
            System.out.println("得到移动数据状态出错");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        }
    }

    private void check2Server() {
        // Dialog and log updates are posted through runOnUiThread so the views are touched on the
        // UI thread whatever thread delivers the callback.
        ToolsUtil.ckeck2Server(new CheckNetwortCallback() {

            @Override
            public void checkCallBack(final boolean flag) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pd.dismiss();
                        if (flag) {
                            updateLogInfo("连接服务器成功");
                        } else {
                            updateLogInfo("连接服务器失败");
                        }
                    }
                });
            }
        }, this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        TestItemBean item = (TestItemBean) dataList.get(position);
        switch (v.getId()) {
        // Fail stores status 3 and pass stores status 2; both move on to PsamActivity with the
        // next index and finish this step.
        case R.id.btn_test_c_class_no_pass:
            item.status = 3;
            testItemDao.updateDataInfo(item);
            intent = new Intent(SimActivity.this, PsamActivity.class);
            intent.putExtra("position", position + 1);
            startActivity(intent);
            finish();

            break;
        case R.id.btn_test_c_class_pass:
            item.status = 2;
            testItemDao.updateDataInfo(item);
            intent = new Intent(SimActivity.this, PsamActivity.class);
            intent.putExtra("position", position + 1);
            startActivity(intent);
            finish();
            break;
        case R.id.btn_begin:
            // Rebuilds the dialog if it is missing; normally onCreate has already created it.
            if (pd == null) {
                pd = new ProgressDialog(this);
            }
            pd.setMessage("正在连接服务器...");
            pd.show();
            // simTest runs on the main thread and writes its log before any server check starts.
            String result = simTest();
            if (result != null && result.equals("ok")) {
                check2Server();
            } else {
                pd.dismiss();
            }
            break;
        }
    }
}
