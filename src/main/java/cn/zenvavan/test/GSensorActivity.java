/*
 * Streams accelerometer readings onto the screen so the operator can see the sensor respond, then
 * records pass or fail for the current item. onCreate hides the begin button, builds the header
 * text in sb through setTestRange and registers the listener. The listener redraws the header plus
 * three axis values no more often than every 70 ms, and onDestroy unregisters it.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.bt2.BTTestClientActivity;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class GSensorActivity extends BaseActivity implements View.OnClickListener{
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private TextView progressTopTv;
	private ProgressBar testProBar;
	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;
	private int position = 0;
	
	private SensorManager sensorMan;
	private StringBuilder sb;
	private float inclination = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.led);
		
		dataList = testItemDao.findDataList();
		if(dataList == null){
			dataList = new ArrayList<Parcelable>();
		}
		
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position", 0);
		
		progressTopTv = (TextView)findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar)findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		stapInfoTv = (TextView)findViewById(R.id.test_content_stap_info);
		btnCnoPass = (Button)findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button)findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);
		
		findViewById(R.id.btn_begin).setOnClickListener(this);
		findViewById(R.id.btn_begin).setVisibility(View.GONE);
		
	    // setTestRange must run before testSensor, because every sensor update builds its text
	    // from sb, which is created there.
	    setTestRange();
	    
	    testSensor();
	}
	
	private void setTestRange() {
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress((position + 1));
		TestItemBean item = (TestItemBean)dataList.get(position);
		sb = new StringBuilder();
		String stepInfo = item.itemName + ":\n";
		sb.append(stepInfo);
		sb.append(getResources().getString(R.string.gsensor_test_warn));
		stapInfoTv.setText(sb.toString());
	}
	
	/**
	 * The listener is created with the activity, so the same instance exists before testSensor
	 * registers it and when stopTestSensor unregisters it.
	 */
	private SensorEventListener listener = new SensorEventListener() {
		// Nothing assigns these, so they stay 0 and each displayed difference equals the raw
		// reading on that axis.
		private float lastX;
		private float lastY;
		private float lastZ;

		private Boolean xFlag = false;
		private Boolean yFlag = false;
		private Boolean zFlag = false;
		private long lastUpdateTime;
		private static final int UPTATE_INTERVAL_TIME = 70;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent evt) {
			// Drops events that come less than 70 ms after the last accepted one. With events at
			// 1000, 1050 and 1075 ms, the one at 1050 is skipped (50 ms) and the one at 1075 is
			// shown (75 ms). The first event passes because lastUpdateTime starts at 0.
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;
			if (timeInterval < UPTATE_INTERVAL_TIME)
				return;
			lastUpdateTime = currentUpdateTime;

			float currentX = evt.values[0];
			float currentY = evt.values[1];
			float currentZ = evt.values[2];

			float x = currentX - lastX;
			float y = currentY - lastY;
			float z = currentZ - lastZ;
			
			// Each update rebuilds the text from the unchanged header in sb, so the display shows
			// only the latest values instead of growing.
			String zString = sb.toString() + getResources().getString(R.string.gsensor_z) + z + "\n";
			String xString = zString + getResources().getString(R.string.gsensor_x) + x + "\n";
			String yString = xString + getResources().getString(R.string.gsensor_y) + y + "\n";
			stapInfoTv.setText(yString);
			System.out.println("绕Z轴转过的角度差：--------------------- " + x);
			System.out.println("绕X轴转过的角度差：--------------------- " + y);
			System.out.println("绕Y轴转过的角度差： --------------------- " + z);
		}
	};
	
	private void testSensor() {
		sensorMan = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		// Uses the default accelerometer at the game rate. Events arrive on the main thread, which
		// lets the listener set the text view directly.
		Sensor sensor = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMan.registerListener(listener, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@SuppressWarnings("deprecation")
	private void stopTestSensor() {
		if (sensorMan != null && listener != null) {
			sensorMan.unregisterListener(listener);
		}
	}

	@Override
	protected void onDestroy() {
		stopTestSensor();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		
		}
	}

	@Override
	public void onClick(View v) {
		 // No-pass sets status 3 and pass sets 2. Each saves the item, starts BTTestClientActivity
		 // at position + 1 and finishes, which triggers onDestroy and the unregister.
		 TestItemBean item = (TestItemBean)dataList.get(position);
		switch (v.getId()) {
		case R.id.btn_test_c_class_no_pass:
		{
			item.status = 3;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, BTTestClientActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		case R.id.btn_test_c_class_pass:
		{
			item.status = 2;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, BTTestClientActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		}
	}
	
}
