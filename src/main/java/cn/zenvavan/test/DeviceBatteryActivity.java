/*
 * Shows the battery check step of the sequential test: it loads the stored item list, reads its
 * index from the launching intent, and displays the item name, the power instructions and a
 * progress counter. The tester judges the result by eye, and either button records a status on the
 * item, persists it and opens OTGActivity at the next index.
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

public class DeviceBatteryActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView progressTopTv;
	private ProgressBar testProBar;
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;

	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_battery);

		// Falls back to an empty list on null, which keeps setMax valid but makes the
		// get(position) in setTestRange throw.
		dataList = testItemDao.findDataList();
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}

		// Requires the launching intent to carry extras; a missing "position" key means index 0.
		position = getIntent().getExtras().getInt("position", 0);

		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());

		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

		btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);

		setTestRange();

	}

	private void setTestRange() {
		// Position 0 in a list of 5 shows "1/5" and sets the bar to 1.
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress(position + 1);

		TestItemBean bean = (TestItemBean) dataList.get(position);

		String info = bean.itemName + ":\n";
		info += getResources().getString(R.string.power_test_warn);

		stapInfoTv.setText(info);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// No request codes are handled, so any result only reaches the base class.
		switch (requestCode) {
		}
	}

	@Override
	public void onClick(View v) {

		// Read before the switch; the item object is changed in place and then handed to the DAO.
		TestItemBean bean = (TestItemBean) dataList.get(position);

		switch(v.getId()){
		case R.id.btn_test_c_class_no_pass:
			// No-pass stores 3 and pass stores 2; both then launch the next screen with position +
			// 1 and finish this one.
			bean.status = 3;
			testItemDao.updateDataInfo(bean);
			Intent intent = new Intent(DeviceBatteryActivity.this, OTGActivity.class);
			intent.putExtra("position", position + 1);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_test_c_class_pass:
			bean.status = 2;
			testItemDao.updateDataInfo(bean);
			Intent intent1 = new Intent(DeviceBatteryActivity.this, OTGActivity.class);
			intent1.putExtra("position", position + 1);
			startActivity(intent1);
			finish();
			break;
		}
	}

}
