/*
 * Runs one step of a sequential device test: it reloads the stored test-item list, reads its own
 * index from the launching intent, and shows that item's name, instructions and a progress
 * counter. Begin opens a scanner through the POS SDK and appends the result to the text view. Pass
 * and no-pass persist a status on the current item and hand the next index to CameraOneActivity.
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

public class CameraActivity extends BaseActivity implements View.OnClickListener {

	private TextView progressTopTv;
	private ProgressBar testProBar;
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;

	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		// A null list from the DAO becomes an empty one so size() still works, but any later
		// get(position) would then throw, so the stored list must hold this step's item.
		dataList = testItemDao.findDataList();
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}

		// getExtras() is null for an intent without extras, so launchers must attach a bundle; a
		// missing "position" key falls back to 0.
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
		// One-based display: position 0 in a 10-item list shows "1/10" and sets the bar to 1 of
		// 10.
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress(position + 1);

		TestItemBean bean = (TestItemBean) dataList.get(position);

		String info = bean.itemName + ":\n";
		info += getResources().getString(R.string.camera_two_test_warn);

		stapInfoTv.setText(info);


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0 is handled; it appends the "scan_result" extra, or the no-result
		// string when the intent or the extra is absent.
		switch (requestCode) {
		case 0:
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
		// Reopened on every Begin press; a null scanner appends the init-failed message instead of
		// scanning.
		scanner = WeiposImpl.as().openScanner();
		if(scanner!=null){
			scanner.scan(1, new Scanner.OnResultListener() {

				@Override
				public void onResult(int what, final String in) {
					// runOnUiThread puts the TextView update on the main thread whichever thread
					// delivers the callback; the what code is ignored.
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

		// Appends rather than replaces: text "A" with info "B" becomes "A\nB\n", and a later "C"
		// yields "A\nB\n\nC\n" because the old text already ends in a newline.
		String preInfo = stapInfoTv.getText().toString();
		StringBuffer buffer = new StringBuffer();
		buffer.append(preInfo + "\n");
		buffer.append(info + "\n");
		stapInfoTv.setText(buffer.toString());
	}

	@Override
	public void onClick(View v) {

		TestItemBean bean = (TestItemBean) dataList.get(position);

		switch(v.getId()){
		case R.id.btn_test_c_class_no_pass:
			// The status (3 here, 2 for pass) is saved through the DAO before the next screen
			// starts at position + 1; finish() drops this screen from the back stack.
			bean.status = 3;
			testItemDao.updateDataInfo(bean);
			Intent intent = new Intent(CameraActivity.this, CameraOneActivity.class);
			intent.putExtra("position", position + 1);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_test_c_class_pass:
			bean.status = 2;
			testItemDao.updateDataInfo(bean);
			Intent intent1 = new Intent(CameraActivity.this, CameraOneActivity.class);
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
