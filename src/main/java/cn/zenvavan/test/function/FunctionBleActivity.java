/*
 * Runs the Bluetooth LE step of the function test chain. onCreate checks for the BLE feature and
 * takes the adapter. After two seconds it asks to turn Bluetooth on if it is off and starts an LE
 * scan. The scan callback passes devices named "AprilBeacon" to BleItem, and setCurBleItem then
 * shows the connection state, closes any earlier item and wires the send button to the new one.
 * addLog keeps a short newest-first log on screen and can be called from any thread. Two buttons
 * show the adapter address or write a random address to a file and read it back, and the next
 * button moves on to the scan step.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvavan.test.util.AAct;
import cn.zenvavan.test.util.Files;
import cn.zenvavan.test.util.HEX;
import cn.zenvavan.test.util.UiUtil;
import cn.zenvavan.test.view.BleItem;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class FunctionBleActivity extends AAct implements OnClickListener{
	/**
	 * Request code that makes onActivityResult start scanning once the enable-Bluetooth screen
	 * returns.
	 */
	private static final int REQUEST_ENABLE_BT = 10001;
	private ProgressBar testProBar;
	private ArrayList<Parcelable> dataList=new ArrayList<Parcelable>();
	private int position = 0;
	/**
	 * Item the send button writes to; setCurBleItem replaces and closes it, and onDestroy closes
	 * it.
	 */
	private BleItem curBleItem;
	private TextView progressTopTv;
	/**
	 * Stays null when the device lacks BLE or the adapter lookup fails; the methods that use it
	 * check for null first.
	 */
	BluetoothAdapter mBluetoothAdapter;
	private ScrollView scrollview;
	/**
	 * The latest created instance is kept in a static field so other code can reach it. It is
	 * cleared when that instance is destroyed.
	 */
	static public FunctionBleActivity ins;
	@Override
	public void onAttachFragment(Fragment fragment) {
		System.out.println("========================"+fragment);
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_ble);
		dataList = this.functionDao.findDataList();
		if(dataList == null){
			dataList = new ArrayList<Parcelable>();
		}
        position = getIntent().getExtras().getInt("position",0);
		
		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		
		scrollview = (ScrollView)findViewById(R.id.function_ble_scrollview);
		
		findViewById(R.id.btn_test_next_pass).setOnClickListener(this);

		progressTopTv.setText(""+(position+1)+"/"+dataList.size());
		testProBar.setProgress(position+1);
		TestItemFunctionBean bean=(TestItemFunctionBean)dataList.get(position);
		
		this.initBleAdapter();
		// Shows the adapter's own address, or a not-supported notice when no adapter was found.
		Button tb = (Button) findViewById(R.id.mac);
		tb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(mBluetoothAdapter == null){
					UiUtil.showShortToast(getResources().getString(R.string.bte_bl_not_support));
					return;
				}
				String addr=mBluetoothAdapter.getAddress();
				UiUtil.showShortToast("MAC="+addr);
			}
		});
		Button tb1 = (Button) findViewById(R.id.writeMac);
		tb1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// write a random Bluetooth address and read it back
				byte[] bs=new byte[6];
				Random rd=new Random();
				rd.nextBytes(bs);
				String as=HEX.bytesToHex(bs, ':');
				// A trailing ':' separator is cut so the text ends with the last byte.
				if(as.endsWith(":")){
					as=as.substring(0,as.length()-1);
				}
				File f=new File("/data/misc/bluetoothd/bt_addr");
				Files.writeFile(f, as, "UTF8");
				// The text is read back from the same file, so the toast shows what the file holds
				// rather than what was meant to be written.
				String rs=Files.readFile(f, "UTF8");
				UiUtil.showShortToast("write r= MAC="+rs);
			}
		});
		ins = this;
		// The two-second delay runs the enable request and the first scan after the screen is set
		// up; with no adapter nothing happens.
		new Handler().postDelayed(new Runnable() {
			
			public void run() {
				if (mBluetoothAdapter != null) {
					if(!mBluetoothAdapter.isEnabled()){
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}
					// The scan starts at once, even while the enable request is still on screen;
					// onActivityResult starts it again when that request returns.
					startScan();
				}
			}
		},2000);
	}
	/**
	 * Keeps at most eight lines, newest first: with eight already stored, the last is dropped
	 * before the new one goes in at index 0. The text is built on the calling thread and only set
	 * on the UI thread, so scan and connection callbacks can call it. A null log is ignored.
	 */
	public void addLog(final String log){
		if(log != null){
			while(logs.size() > 7){
				logs.remove(logs.size()-1);
			}
			logs.add(0, log);
			final StringBuilder sb = new StringBuilder();
			for(String l:logs){
				sb.append(l).append('\n');
			}
			runOnUiThread (new Runnable() {  
	            @Override  
	            public void run() {
	    			TextView et = (TextView) findViewById(R.id.txtLog);
	        		et.setText(sb);
	        		scrollview.fullScroll(ScrollView.FOCUS_DOWN);

	            }  
	         	});  
		}
	}
	private ArrayList<String> logs = new ArrayList<String>();
	/**
	 * Makes be the current item and updates the screen on the UI thread. An earlier, different
	 * item is closed first, while passing the same item again does not close it. Type 0 means
	 * connected: the send button is enabled and writes the input text through be. Any other type
	 * shows the searching state and disables sending.
	 */
	public void setCurBleItem (final BleItem be,final int type){
		if(curBleItem != null && curBleItem != be){
			curBleItem.close();
		}
		curBleItem = be;
		runOnUiThread (new Runnable() {  
            @Override  
            public void run() {
            	TextView info = (TextView)findViewById(R.id.txtInfo);
            	Button tb = (Button)findViewById(R.id.send);
        		final EditText et = (EditText) findViewById(R.id.txtInput);
    			if(type == 0){
    				addLog(getResources().getString(R.string.bte_connect_succeed));
    				info.setText(getResources().getString(R.string.bte_connect_succeed));
    				tb.setEnabled(true);
    				tb.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try
							{
								System.out.println("----------------->");
								String s = et.getText().toString();
								// The log line tells whether writeValue reported success; any
								// exception from the write is printed and not shown on screen.
								if(be.writeValue(s)){
									addLog(getResources().getString(R.string.bte_send)+s);
								}else{
									addLog("发送失败："+s);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
						}
					});
    			}else{
    				addLog(getResources().getString(R.string.bte_connect_search));
    				info.setText(getResources().getString(R.string.bte_connect_search));
    				tb.setEnabled(false);
    			}
            	
            	
            }  
         	}); 
		
	}
	private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                byte[] scanRecord) {
        	String name = device.getName();
        	System.out.println(name);
        	if("AprilBeacon".equals(name)){
        		// The same address is handled again only ten seconds after the last time, while a
        		// new address is handled at once: a beacon seen at 0 s, 4 s and 10 s is passed on
        		// at 0 s and 10 s.
        		if(!device.getAddress().equals(preAddr) || System.currentTimeMillis()>=preTime+10*1000){
        			preAddr = device.getAddress();
        			preTime = System.currentTimeMillis();
        			BleItem r = BleItem.setCurDev(device);
        			// An item that already failed and stopped being current is not shown as connected.
        			if(r!=null && BleItem.curItem==r){
        				setCurBleItem(r,0);
        			}
        		}
        	}
        }
    };
    /**
     * Address and time of the last device passed to BleItem, used by the scan callback to drop
     * repeats.
     */
    String preAddr;
	long preTime;
    private void scanBleDevice(){
    	if(mBluetoothAdapter != null){
    		System.out.println("start scan===================");
    		// The local adapter is given the same name the scan callback matches on before the LE
    		// scan starts.
    		mBluetoothAdapter.setName("AprilBeacon");
    		boolean r= mBluetoothAdapter.startLeScan(mLeScanCallback);
    		System.out.println("start:"+r);
    	}
    }
    public void stopScan(){
    	if(mBluetoothAdapter != null){
    		System.out.println("stop scan===================");
    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
    	}
    }
	private void initBleAdapter2(){
		final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
		if(mBluetoothAdapter == null) {
        	Toast.makeText(this, getResources().getString(R.string.bte_bl_not_support), Toast.LENGTH_SHORT).show();
    		return;
        }else{
        	String addr = mBluetoothAdapter.getAddress();
        	System.out.println("addr================"+addr);
        }
	}
    private void initBleAdapter(){
    	// Without the BLE feature the adapter is never looked up and stays null, so the address
    	// button only shows its not-supported notice.
    	if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {  
            Toast.makeText(this, getResources().getString(R.string.bte_not_support), Toast.LENGTH_SHORT).show();  
            return;
        }
    	// Anything thrown while getting the adapter is caught here and shown as a short toast
    	// instead of ending the screen.
    	try{
    		initBleAdapter2();
    	}catch(Throwable e){
    		Toast.makeText(this, "open ble err", Toast.LENGTH_SHORT).show();
    	}
    	
    }

	@Override
	protected void onResume() {
		super.onResume();
		  
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// The scan and the connection end with the screen.
		stopScan();
		if(curBleItem != null){
			curBleItem.close();
		}
		if(ins == this){
			ins = null;
		}
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Scanning starts again whatever the user chose on the enable screen.
		if(requestCode==REQUEST_ENABLE_BT){
        	this.startScan();
        }
	}
	public void startScan() {
		System.out.println("need scan-----------------");
		// The feature is checked again here, so a call from elsewhere on a device without BLE only
		// shows a toast.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{  
			Toast.makeText(this, getResources().getString(R.string.bte_not_support), Toast.LENGTH_SHORT).show();
			return;
		}
		scanBleDevice();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_test_next_pass:
			// The next step is the camera scan screen at the following position; this screen is
			// finished, so going back does not return to it.
			Intent intent = new Intent(this,FunciontScanActivity.class);
			intent.putExtra("position", position+1);
			startActivity(intent);
			this.finish();
			break;

		default:
			break;
		}
		
	}

	
	
	
	
}
