/*
 * Displays the Ethernet test item's name with a fixed instruction string and lets the operator
 * record whether the check passed. onCreate loads the shared item list, reads this item's position
 * from the intent and fills the progress header. The two buttons save the result and hand control
 * to the G-sensor screen.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class EthernetNetworkActivity extends BaseActivity implements View.OnClickListener{
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private TextView progressTopTv;
	private ProgressBar testProBar;
	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;
	private int position = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ethernet_network);
		
		dataList = testItemDao.findDataList();
		if(dataList == null){
			dataList = new ArrayList<Parcelable>();
		}
		
		Bundle bundle = getIntent().getExtras();
		// Defaults to 0 when the extra is absent. It must index an existing item, since
		// setTestRange and onClick both call dataList.get with it.
		position = bundle.getInt("position", 0);
		
		progressTopTv = (TextView)findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar)findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		stapInfoTv = (TextView)findViewById(R.id.test_content_stap_info);
		btnCnoPass = (Button)findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button)findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);
		
	    setTestRange();
	}

	private void setTestRange() {
		// Progress is one-based: position 4 in a list of 20 shows "5/20", with the bar at 5 of 20.
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress((position + 1));
		TestItemBean item = (TestItemBean)dataList.get(position);
		
		String stepInfo = item.itemName + ":\n";
		String initInfo = getResources().getString(R.string.ethernet_test_warn);
		stapInfoTv.setText(stepInfo + initInfo);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		
		}
	}

	@Override
	public void onClick(View v) {
		 // No-pass stores status 3 and pass stores 2 through testItemDao; then GSensorActivity
		 // opens at position + 1 and this screen finishes.
		 TestItemBean item = (TestItemBean)dataList.get(position);
		switch (v.getId()) {
		case R.id.btn_test_c_class_no_pass:
		{
			item.status = 3;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, GSensorActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		case R.id.btn_test_c_class_pass:
		{
			item.status = 2;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, GSensorActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		}
	}
	
}
