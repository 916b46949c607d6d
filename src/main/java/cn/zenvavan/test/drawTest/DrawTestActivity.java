/*
 * Runs one screen of a step-by-step device test. It shows the current item's name and its place in
 * the list from testItemDao, and lets the user start a handwriting test in DrawActivity. When that
 * returns, pass and fail buttons appear. Either button stores the result on the item, opens
 * DeviceBatteryActivity with the next position and finishes this screen, so the position index is
 * passed from screen to screen through the intent.
 */
package cn.zenvavan.test.drawTest;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.DeviceBatteryActivity;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class DrawTestActivity extends BaseActivity implements View.OnClickListener{
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;
	private TextView progressTopTv, stapInfoTv;
	private ProgressBar testProBar;
	private View bottomView;
	private Button btnCnoPass, btnCpass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_test);
		initControls();
		dataList = testItemDao.findDataList();
		if (dataList == null){
			dataList = new ArrayList<Parcelable>();
		}
		// The launching intent must carry an extras bundle; position is a 0-based index into
		// dataList and must be below its size.
		position = this.getIntent().getExtras().getInt("position", 0);
		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		
		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

		bottomView = findViewById(R.id.test_bottom_layout);
		btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);
		setTestRange();
	}
	
	private void setTestRange(){
		// Shown 1-based: position 2 in a 5-item list displays 3/5 and fills the bar to 3 of 5.
		progressTopTv.setText(new StringBuilder((position+1)+"").append("/").append(dataList.size()).toString());
		testProBar.setProgress(position+1);
		
		TestItemBean testItem = (TestItemBean) dataList.get(position);
		StringBuilder testStap = new StringBuilder(String.valueOf(testItem.itemName)).append(":\n");
		
		stapInfoTv.setText(testStap+"");
	}
	
	void initControls(){
		findViewById(R.id.btn_begin).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Any return from DrawActivity, whatever its result code, swaps the begin button for the
		// pass/fail bar.
		case 0:
			//show 
			bottomView.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_begin).setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Fetched before the switch, so even the begin button needs a valid position.
		TestItemBean testItem = (TestItemBean) dataList.get(position);
		switch (v.getId()) {
		case R.id.btn_test_c_class_no_pass://失败
			// Status 3 records a failure here, and 2 records a pass below.
			testItem.status = 3;
			testItemDao.updateDataInfo(testItem);
			Intent intent0 = new Intent(DrawTestActivity.this, DeviceBatteryActivity.class);
			intent0.putExtra("position", position + 1);
			startActivity(intent0);
			DrawTestActivity.this.finish();
			break;
		case R.id.btn_test_c_class_pass:// 通过
			testItem.status = 2;
			testItemDao.updateDataInfo(testItem);
			Intent intent = new Intent(DrawTestActivity.this, DeviceBatteryActivity.class);
			intent.putExtra("position", position + 1);
			startActivity(intent);
			DrawTestActivity.this.finish();
			break;
		case R.id.btn_begin://开始手写测试
			Intent intentDraw = new Intent(this,DrawActivity.class);
			// Request code 0 is the one onActivityResult reacts to.
			startActivityForResult(intentDraw, 0);
		default:
			break;
		}
		
	}
}
