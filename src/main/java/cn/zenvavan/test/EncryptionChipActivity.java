/*
 * Shows timed status text for an encryption-chip check, then lets the operator mark the current
 * test item as pass or fail. onCreate loads the item list, wires the two buttons and calls
 * setTestRange, which writes the header and first line and schedules the rest. Either button saves
 * the item's status and moves to the magnetic stripe card screen.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class EncryptionChipActivity extends BaseActivity implements View.OnClickListener{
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
		setContentView(R.layout.encryption_chip);
		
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
		
	    setTestRange();
	}

	private void setTestRange() {
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress((position + 1));
		final TestItemBean item = (TestItemBean)dataList.get(position);
		
		// Both delayed callbacks share this builder, so each one appends to the text already shown
		// instead of replacing it.
		final StringBuilder sb = new StringBuilder();
		String stepInfo = item.itemName + ":\n";
		sb.append(stepInfo);
		sb.append("1、正在初始化加密芯片...\n");
		stapInfoTv.setText(sb.toString());
		// Handlers created here post to the main thread's looper, so the callbacks may update the
		// view directly. The second pair of lines appears about 1 s after this call and the last
		// line about 2 s after, because the inner post is scheduled only once the outer one runs.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				sb.append("2、加密芯片初始化成功。\n");
				sb.append("3、正在测试加密芯片数据通信...\n");
				stapInfoTv.setText(sb.toString());
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						sb.append("4、加密芯片通信成功。\n");
						stapInfoTv.setText(sb.toString());
					}}, 1000);
			}}, 1000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		
		}
	}

	@Override
	public void onClick(View v) {
		 // No-pass writes status 3 and pass writes 2; both save the item through testItemDao, open
		 // MagneticStripeCardActivity at position + 1, then finish.
		 TestItemBean item = (TestItemBean)dataList.get(position);
		switch (v.getId()) {
		case R.id.btn_test_c_class_no_pass:
		{
			item.status = 3;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, MagneticStripeCardActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		case R.id.btn_test_c_class_pass:
		{
			item.status = 2;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, MagneticStripeCardActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		}
	}
	
}
