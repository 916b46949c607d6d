/*
 * Runs the second camera step of the sequential test, with the same layout as the first: it reads
 * the stored item list and its index from the launching intent, shows the item name with this
 * step's instructions and counter, and lets Begin run a scan whose result is appended to the text
 * view. Pass or no-pass saves a status on the item and moves on to PowerButtonActivity with the
 * next index.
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

import cn.zenvavan.pos.sdk.Scanner;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class CameraOneActivity extends BaseActivity implements View.OnClickListener {

	private TextView progressTopTv;
	private ProgressBar testProBar;
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;

	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_one);

		// A null list becomes empty so the progress bar max can be set, though setTestRange then
		// fails on get(position); the stored list must contain this index.
		dataList = testItemDao.findDataList();
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}

		// Throws if the launching intent has no extras at all; a bundle without "position" gives
		// index 0.
		position = getIntent().getExtras().getInt("position", 0);

		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());

		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

		btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);
		findViewById(R.id.btn_begin).setOnClickListener(this);
		setTestRange();

	}

	private void setTestRange() {
		// Counter and bar are one-based: position 3 of 12 items shows "4/12" and sets progress 4
		// of max 12.
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress(position + 1);

		TestItemBean bean = (TestItemBean) dataList.get(position);

		String info = bean.itemName + ":\n";
		info += getResources().getString(R.string.camera_one_test_warn);

		stapInfoTv.setText(info);


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			// Request code 0 appends either the "scan_result" extra or, when the intent or extra
			// is missing, the no-result string shared with the other camera step.
			if (data == null || !data.hasExtra("scan_result")) {
				String content = getResources().getString(R.string.camera_two_no_result);
				updateLogInfo(content);
				return;
			} else {
				String content = data.getStringExtra("scan_result");
				updateLogInfo(content);
				return;
			}
		}
	}


	private Scanner scanner;
	private void startCamera(){
		scanner = WeiposImpl.as().openScanner();
		if(scanner!=null){
			// Passes 2 as the first scan argument where the other camera step passes 1; the
			// scanner field is replaced on each press.
			scanner.scan(2, new Scanner.OnResultListener() {
				
				@Override
				public void onResult(int what, final String in) {
					// Hands the text update to the main thread with runOnUiThread, since the
					// callback's thread is not known here.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							updateLogInfo(getResources().getString(R.string.camera_two_result)+in);
						}
					});
				}
			});
		}else{
			updateLogInfo(getResources().getString(R.string.camera_two_initsdk_failed));
		}

	}
	private void updateLogInfo(String info) {

		// Existing text is kept and the new line added after it, each piece followed by a newline,
		// so the view grows as a log across repeated scans.
		String preInfo = stapInfoTv.getText().toString();
		StringBuffer buffer = new StringBuffer();
		buffer.append(preInfo + "\n");
		buffer.append(info + "\n");
		stapInfoTv.setText(buffer.toString());
	}

	@Override
	public void onClick(View v) {

		// Looked up before the switch, so every button, Begin included, needs position inside the
		// list.
		TestItemBean bean = (TestItemBean) dataList.get(position);

		switch(v.getId()){
		case R.id.btn_test_c_class_no_pass:
			bean.status = 3;
			testItemDao.updateDataInfo(bean);
			// Both result paths differ only in the status saved (3 or 2); each passes position + 1
			// and calls finish() so Back skips this step.
			Intent intent = new Intent(CameraOneActivity.this, PowerButtonActivity.class);
			intent.putExtra("position", position + 1);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_test_c_class_pass:
			bean.status = 2;
			testItemDao.updateDataInfo(bean);
			Intent intent1 = new Intent(CameraOneActivity.this, PowerButtonActivity.class);
			intent1.putExtra("position", position + 1);
			startActivity(intent1);
			finish();
			break;
		case R.id.btn_begin:
			startCamera();
			break;
		}
	}

}
