/*
 * Runs the Wi-Fi step of the test sequence. It turns Wi-Fi on, starts a scan, and starts
 * TimerCheckUtil, whose check callback asks for more scans. Its timeout callback stops the timer
 * and shows the results. The results are read from WifiManager, sorted strongest first and reduced
 * to one entry per SSID. Each SSID is appended under the instructions, with a success icon if any
 * network was found and a fail icon if none. A verdict button stores status 3 or 2 and moves to
 * NfcActivity at the next position.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.util.TimerCheckUtil;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WifiSetActivity extends BaseActivity implements View.OnClickListener {

    private TextView progressTopTv;
    private TextView stapInfoTv;
    private ProgressBar testProBar;

    private Button btnCnoPass;
    private Button btnCpass;

    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();

    private int position = 0;

    private WifiManager wifiManager;
    /**
     * Holds the sorted, deduplicated results after updateScanResult.
     */
    private List<ScanResult> listData;// 测试结果

    private final static String tag = "wifi_test";

    private ProgressDialog pd;
    private String headerInfo;

    private ImageView resultIv;

    /**
     * Both callbacks post their work with runOnUiThread, because they touch wifiManager and the
     * views.
     */
    private TimerCheckUtil timerUtil = new TimerCheckUtil() {

        @Override
        public void doTimerCheckWork() {
            WifiSetActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    System.out.println("------doTimerCheckWork");
                    if (wifiManager != null) {
                        wifiManager.startScan();
                    }
                }
            });
        }

        @Override
        public void doTimeOutWork() {
            // Stops the timer first so no further scan checks arrive after the results are shown.
            timerUtil.exit();
            WifiSetActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.e(tag, "------doTimeOutWork");
                    updateScanResult();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_set);

        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        Bundle bundle = getIntent().getExtras();
        // Falls back to 0 when the extras have no "position" key.
        position = bundle.getInt("position", 0);

        pd = new ProgressDialog(this);
        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);

        testProBar.setMax(dataList.size());

        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);

        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        resultIv = (ImageView) findViewById(R.id.wifi_check_status);
        // The status icon stays hidden until updateScanResult sets it to success or fail.
        resultIv.setVisibility(View.GONE);

        setTestRange();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled before the first scan request.
        openWifi();
        wifiManager.startScan();
        timerUtil.start(5, 2000);
    }

    private void updateScanResult() {
        // Turns Wi-Fi on again if it was switched off during the wait.
        openWifi();
        updateLogInfo(getResources().getString(R.string.wifi_search_over));
        resultIv.setVisibility(View.VISIBLE);
        listData = wifiManager.getScanResults();
        // The list is replaced by its sorted, deduplicated copy, so an empty scan takes the fail
        // branch.
        listData = removeDuplicateResult(listData);
        if (listData != null && listData.size() != 0) {
            updateLogInfo(getResources().getString(R.string.wifi_search_fellow));
            for (int i = 0; i < listData.size(); i++) {
                ScanResult temp = listData.get(i);
                // Each SSID is appended after the instructions text rather than replacing it.
                updateLogInfo("wifi：" + temp.SSID + "\n");
            }
            resultIv.setBackgroundResource(R.drawable.ico_success);

        } else {
            updateLogInfo(getResources().getString(R.string.wifi_search_none));
            resultIv.setBackgroundResource(R.drawable.ico_fail);
        }
    }

    /**
     * Sorts by descending signal level. For levels -70 and -40, compare returns -40 - (-70) = 30,
     * so the -70 network comes after the -40 one.
     */
    public class SortComparator implements Comparator {
        @Override
        public int compare(Object src, Object target) {
            ScanResult a = (ScanResult) src;
            ScanResult b = (ScanResult) target;
            return b.level - a.level;
        }
    }

    private List<ScanResult> removeDuplicateResult(List<ScanResult> list) {
        Comparator comp = new SortComparator();
        // Sorts the list passed in, in place.
        Collections.sort(list, comp);
        List<ScanResult> result = new ArrayList<ScanResult>();
        Set<String> set = new HashSet<String>();
        Iterator<ScanResult> iter = list.iterator();
        while (iter.hasNext()) {
            ScanResult element = iter.next();
            // HashSet.add returns false for an SSID already seen, and the list is sorted strongest
            // first, so the entry kept for each SSID is its strongest.
            if (set.add(element.SSID)) {
                result.add(element);
            }
        }
        return result;
    }

    private void openWifi() {
        // Only asks to enable Wi-Fi when it is currently off.
        if (!wifiManager.isWifiEnabled()) {
            // 打开Wifi
           wifiManager.setWifiEnabled(true);
        }
    }

    private void updateLogInfo(String msg) {
        // Appending lets the messages build up below the instructions.
        stapInfoTv.append(msg);
    }

    private void setTestRange() {

        progressTopTv.setText((new StringBuilder()).append(position + 1)
                .append("/").append(dataList.size()).toString());
        testProBar.setProgress(position + 1);

        TestItemBean item = (TestItemBean) dataList.get(position);
        headerInfo = "";
        headerInfo += getResources().getString(R.string.wifi_test_warn);
        stapInfoTv.setText(headerInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its callbacks do not run against a destroyed activity.
        if (timerUtil != null) {
            timerUtil.exit();
        }
    }

    @Override
    public void onClick(View v) {
        TestItemBean item = (TestItemBean) dataList.get(position);
        switch (v.getId()) {
            case R.id.btn_test_c_class_no_pass:
                item.status = 3;
                testItemDao.updateDataInfo(item);
                // Either verdict continues to NfcActivity with the next position.
                Intent intent3 = new Intent(this, NfcActivity.class);
                intent3.putExtra("position", position + 1);
                startActivity(intent3);
                finish();
                break;
            case R.id.btn_test_c_class_pass:
                item.status = 2;
                testItemDao.updateDataInfo(item);
                Intent intent4 = new Intent(this, NfcActivity.class);
                intent4.putExtra("position", position + 1);
                startActivity(intent4);
                finish();
                break;
            default:
                break;
        }
    }

}
