/*
 * Runs the NFC card step of the same test sequence, following the pattern of the magnetic stripe
 * step. NFCManager is fetched as a shared instance and initialised in onCreate. Each onResume
 * registers the listener and resumes the manager, and onPause pauses it. Intents reaching
 * onNewIntent go to procNFCIntent, and the listener's callbacks report either data or an error.
 * Decoded card data raises a counter kept under a ShareDataLocal key and is shown through
 * updateLogInfo, while the next button opens the scan step with the following position.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.shellinfo.wall.local.ShareDataLocal;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.comp.NFCManager;
import cn.zenvavan.test.util.Constant;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FunciontNfcActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView progressTopTv;// 显示顶部的测试进度情况
	private ProgressBar testProBar;// 测试进度条情况
	private TextView stapInfoTv;// 显示当前阶段的结果信息

	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;
	private int doCount = 0;


	private String headerInfo = null;
	
	private NFCManager mNFCManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_nfc);
		dataList = functionDao.findDataList();
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}

		// The "position" extra must be present and be a valid index into dataList, since
		// setTestRange fetches that item.
		position = this.getIntent().getExtras().getInt("position", 0);
		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

		this.findViewById(R.id.btn_clear_doing_count).setOnClickListener(this);

		this.findViewById(R.id.btn_test_next).setOnClickListener(this);

		// setTestRange runs before updateLogInfo so that headerInfo is built before it is used as
		// the status prefix.
		setTestRange();
		
		mNFCManager = NFCManager.getInstance();
		mNFCManager.init(this);
		
		updateLogInfo(null);

	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is set again on every resume, before the manager resumes, so callbacks
		// reach this activity while it is in the foreground.
		mNFCManager.setNFCListener(mNFCListener);
		mNFCManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mNFCManager.onPause(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			// A failure to process the intent shows the failure message followed by the
			// exception's text; the super call runs after either outcome.
			mNFCManager.procNFCIntent(intent);
		} catch (IOException e) {
			e.printStackTrace();
			updateLogInfo(getResources().getString(
					R.string.nfc_read_failed) + e.getLocalizedMessage());
		}
		super.onNewIntent(intent);
	}
	/**
	 * 根据当前的position，判断进度条以及显示当前阶段的信息描述， 并且更新具体的测试结果等信息
	 */
	private void setTestRange() {
		// 设置进度条以及信息信息等
		progressTopTv.setText(new StringBuilder().append(position + 1)
				.append("/").append(dataList.size()).toString());
		testProBar.setProgress(position + 1);
		TestItemFunctionBean obj = (TestItemFunctionBean) dataList
				.get(position);
		headerInfo = new StringBuilder().append(obj.itemName).append(":\n")
				.toString()
				+ getResources().getString(R.string.nfc_test_warn);
		stapInfoTv.setText(headerInfo);
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		default:
			break;
		}

	}

	
	
	private NFCManager.NFCListener mNFCListener = new NFCManager.NFCListener() {
		
		// Only non-null data counts as a read: it is decoded as UTF-8 for display, the NFC counter
		// goes up by one, and the manager's parameters are cleared. UTF-8 is a charset every Java
		// platform must support, so the encoding failure branch is not expected to run.
		@Override
		public void onReciveDataOffline(byte[] data) {
			if (data != null) {
				String cardId = null;
				try {
					cardId = new String(data, "UTF-8");
					int count = ShareDataLocal.getInstance(FunciontNfcActivity.this).getIntValue(Constant.KEY_TEST_FUNCTIONT_NFC_COUNT, 0);
					ShareDataLocal.getInstance(FunciontNfcActivity.this).setIntValue(Constant.KEY_TEST_FUNCTIONT_NFC_COUNT, count + 1);
					updateLogInfo(getResources().getString(
							R.string.nfc_read_succeed) + cardId);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					updateLogInfo(getResources().getString(
							R.string.nfc_read_failed));
				}
				
				// clearNFCParams runs after both a successful decode and an encoding failure, but
				// not when data is null.
				mNFCManager.clearNFCParams();
			}else{
				updateLogInfo(getResources().getString(
						R.string.nfc_read_failed));
			}
		}
		
		@Override
		public void onError(String error) {
			updateLogInfo(getResources().getString(
					R.string.nfc_read_failed) + error);
		}
	};

	/**
	 * Builds the same four-way status text as the magnetic step, keyed on the NFC counter. A zero
	 * count adds either the no-test message or text. A nonzero count adds the times message and
	 * count, followed by either the earlier-times message or text.
	 */
	private void updateLogInfo(String text) {
		StringBuffer sb = new StringBuffer();
		int count = ShareDataLocal.getInstance(this).getIntValue(Constant.KEY_TEST_FUNCTIONT_NFC_COUNT, 0);
		sb.append(new StringBuilder().append(headerInfo).append("\n")
				.toString());

		if (count == 0) {
			if (text == null) {
				sb.append(getResources().getString(R.string.nfc_no_test));
			} else {
				sb.append(new StringBuilder().append(text).append("\n")
						.toString());
			}
		} else {
			if (text == null) {
				sb.append(new StringBuilder()
						.append(getResources().getString(
								R.string.nfc_test_times)).append(count)
						.append("\n")
						.append(getResources().getString(R.string.nfc_test_times_before))
						.append("\n").toString());
			} else {
				sb.append(new StringBuilder()
						.append(getResources().getString(
								R.string.nfc_test_times)).append(count)
						.append("\n").append(text).append("\n").toString());
			}

		}
		stapInfoTv.setText(sb.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear_doing_count:
			// Resetting the counter to 0 and redrawing with null text brings back the no-test
			// message.
			ShareDataLocal.getInstance(FunciontNfcActivity.this).setIntValue(Constant.KEY_TEST_FUNCTIONT_NFC_COUNT, 0);
			updateLogInfo(null);
			break;
		case R.id.btn_test_next:
			Intent intent = new Intent(FunciontNfcActivity.this,
					FunciontScanActivity.class);
			// The scan step receives position + 1, and this step finishes so it leaves the back
			// stack.
			intent.putExtra("position", position + 1);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
}
