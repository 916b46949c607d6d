/*
 * Runs one camera scan step in a chain of function tests. It finds its place in the chain from the
 * "position" extra and the item list read through functionDao. The user first sets how many scans
 * to run in a number dialog, which stores scanCount, and the start button then opens
 * CaptureActivity for a result with that count. The returned "msg" text, or a cancel notice, is
 * shown under a header built from the current item, so setTestRange must fill headerInfo before
 * updateLogInfo runs. The next button moves on to the print step with the position raised by one.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.test.CaptureActivity;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.view.NormalDialog;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;

public class FunciontScanActivity extends BaseActivity implements OnClickListener{
	private MagneticReader mMagneticReader;
	public static final int REQUEST_SCAN_QRCODE = 0;
	private TextView progressTopTv;
	private TextView stapInfoTv;
	private ProgressBar testProBar;
	private ArrayList<Parcelable> dataList=new ArrayList<Parcelable>();
	/**
	 * Index of the current item in dataList; it must be a valid index, since setTestRange reads
	 * the item at it without a bounds check.
	 */
	private int position = 0;
	/**
	 * Number of scans entered in the dialog; it is zero until the user sets it, and any value at
	 * or below zero keeps the scan from starting.
	 */
	private int scanCount = 0;
	/**
	 * Item name plus the scan warning, built by setTestRange and put at the top of every text
	 * written by updateLogInfo.
	 */
	private String headerInfo = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_scan);
		dataList = this.functionDao.findDataList();
		if(dataList == null){
			dataList = new ArrayList<Parcelable>();
		}
        // getExtras() is used without a null check, so the starting intent has to carry extras; a
        // missing "position" falls back to the first item.
        position = getIntent().getExtras().getInt("position",0);
		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
		findViewById(R.id.btn_set_scan_count).setOnClickListener(this);
		findViewById(R.id.btn_test_next).setOnClickListener(this);
		findViewById(R.id.btn_begin_scan).setOnClickListener(this);
		setTestRange();
		// With scanCount still zero and no message, this shows the prompt to set the scan count.
		updateLogInfo(null);
	}
	private void setTestRange(){
		// The shown step is one-based: position 2 in a list of 5 gives "3/5" and a progress of 3
		// out of a maximum of 5.
		progressTopTv.setText(""+(position+1)+"/"+dataList.size());
		testProBar.setProgress(position+1);
		TestItemFunctionBean item = (TestItemFunctionBean) dataList.get(position);
		headerInfo = item.itemName+":\n"+getResources().getString(R.string.camera_scan_test_warn);
		stapInfoTv.setText(headerInfo);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SCAN_QRCODE:
				// A null result intent and an empty "msg" are both shown as a cancelled scan.
				if(data!=null){
					String msg = data.getStringExtra ("msg");
					if(msg!=null && msg.length()!=0){
						updateLogInfo(msg);
					}else{
						updateLogInfo(getResources().getString(R.string.camera_scan_cancel));
					}
				}else{
					updateLogInfo(getResources().getString(R.string.camera_scan_cancel));
				}
				break;

		default:
			break;
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
	}
	/**
	 * Rebuilds the whole step text each time, so only the latest message stays on screen. With
	 * scanCount 0 and no message it asks for a count; otherwise it shows the count line, and it
	 * adds the message only when scanCount is above zero and a message is given.
	 */
	private void updateLogInfo(String msg){
		StringBuffer sb=new StringBuffer();
		sb.append(headerInfo+"\n");
		if(scanCount == 0){
			if(msg == null){
				sb.append(getResources().getString(R.string.camera_scan_set_times));
			}else{
				sb.append(getResources().getString(R.string.camera_scan_auto_timers)+scanCount+"\n");
			}
		}else{
			if(msg == null){
				sb.append(getResources().getString(R.string.camera_scan_auto_timers)+scanCount+"\n");
			}else{
				sb.append(getResources().getString(R.string.camera_scan_auto_timers)+scanCount+"\n");
				sb.append(msg+"\n");
			}
		}
		stapInfoTv.setText(sb.toString());
	}
	private void showInputCountDesc() {
		NormalDialog.Builder builder = new NormalDialog.Builder(this);
		LinearLayout itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_scan_count_layout, null);
		final EditText et = (EditText) itemView.findViewById(R.id.dialog_edittext);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView msgTv=(TextView) itemView.findViewById(R.id.message);
		msgTv.setText(getResources().getString(R.string.camera_scan_tishi));
		et.setHint(getResources().getString(R.string.camera_scan_input_timers));
		builder.setContentView(itemView);
		builder.setTitle(getResources().getString(R.string.camera_scan_key_tishi));
		// The button set as negative carries the confirm label and does the parsing; the positive
		// one only closes the dialog.
		builder.setNegativeButton(getResources().getString(R.string.camera_scan_key_sure),  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 // The keyboard is hidden before the input is checked, so it goes away even when
				 // the input is rejected.
				 InputMethodManager imm = (InputMethodManager)  et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				 if (imm.isActive()) {     
					 imm.hideSoftInputFromWindow(et.getApplicationWindowToken() , 0);  
				 }
				String count = et.getEditableText().toString(); 
				// Blank input and digits beyond int range are rejected here. "0" is accepted; it is
				// then refused when the scan starts.
				if(count==null || count.trim().length() <= 0 ){
					Toast.makeText(FunciontScanActivity.this, getResources().getString(R.string.camera_scan_error_tishi), Toast.LENGTH_SHORT).show();
				}else{
					try {
						scanCount = Integer.parseInt(count);
					} catch (NumberFormatException e) {
						Toast.makeText(FunciontScanActivity.this, getResources().getString(R.string.camera_scan_error_tishi), Toast.LENGTH_SHORT).show();
						// Returning here skips dismiss, leaving the dialog open for another try
						// while scanCount keeps its old value.
						return;
					}
					updateLogInfo(null);
					dialog.dismiss();
				}
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.camera_scan_key_quxiao),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					}
		});
		builder.create().show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_test_next:
			Intent intent = new Intent(this,FunctionPrintActivity.class);
			intent.putExtra("position", position+1);
			startActivity(intent);
			// This screen is finished, so going back from the print step does not return here.
			finish();
			break;
		case R.id.btn_set_scan_count:
			showInputCountDesc();
			break;
		case R.id.btn_begin_scan:
			// Negative counts parsed from the dialog are refused here along with zero.
			if(scanCount <=0){
				Toast.makeText(this, getResources().getString(R.string.camera_scan_error_tishi), Toast.LENGTH_LONG).show();
			}else{
				Intent intent2 = new Intent(this,CaptureActivity.class); 
				intent2.putExtra("scanCount", scanCount); 
				// The result comes back to onActivityResult under REQUEST_SCAN_QRCODE.
				intent2.putExtra("key_scan_type", 1);
				startActivityForResult(intent2, REQUEST_SCAN_QRCODE);  
			}
			break;
		default:
			break;
		}
	}
	
	
	
}
