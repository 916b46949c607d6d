/*
 * Runs one factory-test step that checks Bluetooth by discovery: it makes sure the adapter is on,
 * starts a scan, and logs each new, unbonded, named device it finds. If the adapter is off, it
 * calls enable() and polls through a TimerCheckUtil until the adapter is on (then scans) or the
 * timer times out (then shows the result). When discovery finishes, the log lists the devices
 * found and a pass or fail icon appears. The operator's pass or fail tap saves a status on the
 * current test item and opens WifiSetActivity at the next position; Back returns the log as the
 * result.
 */
package cn.zenvavan.test.bt2;

import telrinix.factory.test.R;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zenvavan.test.WifiSetActivity;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.util.TimerCheckUtil;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BTTestClientActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Replaced in onCreate by the list from testItemDao; position indexes it.
     */
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();//测试项数据列表

    /**
     * Read from the "position" extra; shown one-based in the progress text.
     */
    private int position = 0;

    private TextView progressTopTv;
    private ProgressBar testProBar;
    private Button btnCnoPass;
    private Button btnCpass;
    private TextView stapInfoTv;
    private ImageView resultIv;

    private String ServerBTName = "GT-S5830i";
    private String resultStr = "";
    private static final String tag = "BT2.1";

    private TextView tv_log;
    private ScrollView sv_main;
    private BluetoothAdapter mBluetoothAdapter;
    
	/**
	 * Both collections are cleared at the start of each scan, so the result reflects that scan
	 * only.
	 */
	private ArrayList<BluetoothDevice> scanResultList = new ArrayList<BluetoothDevice>();
	private Set<String> addressSet = new HashSet<String>();
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		// One receiver is registered twice, once for each action it handles.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Devices that are already bonded are skipped and not counted as found.
				if(device.getBondState()==BluetoothDevice.BOND_BONDED) return;
				// Set.add returns false for an address already seen, which drops repeated
				// broadcasts; the address is recorded before the name check, so a device first
				// found with no name is not listed even if it later appears with one.
				if(!addressSet.add(device.getAddress())) return;
				
				// Only devices with a non-empty name go into the result list.
				if (device.getName() != null && device.getName().length()!=0 ) {
					tv_log.append(getResources().getString(R.string.bt2_search_catched)+device.getName() + "\n");
					scanResultList.add(device);
				}
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {//搜索结束
					//显示测试结果
					setProgressBarIndeterminateVisibility(false);
					tv_log.append(getResources().getString(R.string.bt2_search_over));
					// Shows the pass or fail icon once discovery reports it has finished.
					showResultInfo();
			}
			
		};
	};
	
	/**
	 * Pass when at least one named device was collected, fail when none was; also called on timer
	 * timeout, when the lists are still empty.
	 */
	private void showResultInfo(){
		resultIv.setVisibility(View.VISIBLE);
		if(scanResultList==null || scanResultList.size()==0){
			tv_log.append(getResources().getString(R.string.bt2_search_none));
			resultIv.setBackgroundResource(R.drawable.ico_fail);
		}else{
			tv_log.append(getResources().getString(R.string.bt2_search_fellow));
			for(int i=0;i<scanResultList.size();i++){
				BluetoothDevice item = scanResultList.get(i);
				if(item.getName()!=null && item.getName().length()!=0 )
				tv_log.append(getResources().getString(R.string.bt2_blname)+item.getName() + getResources().getString(R.string.bt2_bladdr)+item.getAddress()+"\n");
			}
			resultIv.setBackgroundResource(R.drawable.ico_success);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bt2);
        // A null list from the DAO becomes an empty list.
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        position = getIntent().getExtras().getInt("position", 0);

        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
        // The progress bar counts test items; setTestRange sets it to position + 1.
        testProBar.setMax(dataList.size());

        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);
        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        resultIv = (ImageView) findViewById(R.id.bt2_check_status);
        //默认隐藏结果窗口
        resultIv.setVisibility(View.GONE);

        setTestRange();

        tv_log = (TextView) findViewById(R.id.tv_log);
        sv_main = (ScrollView) findViewById(R.id.sv_main);

        // 获取本地蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //发现一个蓝牙广播
		IntentFilter mFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registering the same receiver again with a second filter adds that action; the single
		// unregisterReceiver in onDestroy removes both.
		registerReceiver(mReceiver, mFilter);
		// 注册蓝牙搜索完成广播
		mFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, mFilter);
		if(!mBluetoothAdapter.isEnabled()){//如果蓝牙没有打开 首先打开它
			// enable() returns before the adapter is on, so isEnabled stays false for a while and
			// the timer polls for the change.
			mBluetoothAdapter.enable();
			tv_log.append(getResources().getString(R.string.bt2_open));
			timer = new TimerCheckUtil(){
				@Override
				public void doTimerCheckWork() {
					if(!mBluetoothAdapter.isEnabled()){
						// Calls enable() again on each check while the adapter is still off.
						mBluetoothAdapter.enable();
					}else{
						// The timer is stopped first so no further checks run; startScanDevice is
						// posted to the UI thread with runOnUiThread.
						timer.exit();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startScanDevice();
							}
						});
					}
				}

				@Override
				public void doTimeOutWork() {
					// On timeout no scan is started, so showResultInfo finds empty lists and shows
					// the fail icon.
					timer.exit();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showResultInfo();
						}
					});
				}
			};
			timer.start(10, 1000);
		}else{//已经打开 直接搜索
			tv_log.append(getResources().getString(R.string.bt2_search));
			startScanDevice();
		}
    }
    
    /**
     * 开始扫描设备
     */
    private void startScanDevice(){
		// Any discovery in progress is cancelled before the sets are cleared and a new one starts.
		if(mBluetoothAdapter.isDiscovering()){
			mBluetoothAdapter.cancelDiscovery();
		}
		addressSet.clear();
		scanResultList.clear();
		mBluetoothAdapter.startDiscovery();
    }
    
    private void setTestRange() {
        // For position 2 of 10 items, the text reads "3/10" and the bar is at 3.
        progressTopTv.setText(new StringBuilder(String.valueOf(position + 1)).append("/").append(dataList.size()).toString());
        testProBar.setProgress(position + 1);
        TestItemBean bean = (TestItemBean) dataList.get(position);
        
        String string = getResources().getString(R.string.bt2_test_warn);
        stapInfoTv.setText(""+ string);
    }

    /**
     * Always returns RESULT_OK; the outcome travels in "isOk", and the whole log text goes in
     * "resultStr".
     */
    private void pageTurn(boolean flag) {//页面跳转 返回此页 跳转到下一页  返回RESULT_OK
        Intent intent = new Intent();
        intent.putExtra("isOk", flag);
        intent.putExtra("resultStr", tv_log.getText().toString());
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onBackPressed() {//返回按钮
        // Back finishes the step with isOk false.
        pageTurn(false);
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver, stops any running timer and cancels discovery, so no callback
		// reaches the finished Activity.
		unregisterReceiver(mReceiver);
		if (timer != null) {
			timer.exit();
		}
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}
    
    private TimerCheckUtil timer;

    private void finishedTest() {
        resultStr = "ok";
        pageTurn(true);
    }

    @Override
    public void onClick(View v) {
        // Fail saves status 3 and pass saves status 2 through testItemDao; both open
        // WifiSetActivity at position + 1 and finish without setting a result.
        TestItemBean item = (TestItemBean) dataList.get(position);
        switch (v.getId()) {
            case R.id.btn_test_c_class_no_pass:
                item.status = 3;
                testItemDao.updateDataInfo(item);
                Intent intent = new Intent(this, WifiSetActivity.class);//下一个测试项 wifi
                intent.putExtra("position", position + 1);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_test_c_class_pass:
                item.status = 2;
                testItemDao.updateDataInfo(item);
                Intent intent2 = new Intent(this, WifiSetActivity.class);//下一个测试项 wifi
                intent2.putExtra("position", position + 1);
                startActivity(intent2);
                finish();
                break;


        }
    }
}
