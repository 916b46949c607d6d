/*
 * Runs a single-print check for the current test item: the start button opens the printer on first
 * use, prints the test text once per press and appends each SDK event message to an on-screen log.
 * The log only grows, because updateLogInfo appends to whatever the text view already holds,
 * starting from the item description set in onCreate. The next button hands position+1 to
 * FunctionLoopPrintActivity and closes this screen.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;

public class FunctionPrintActivity extends BaseActivity implements View.OnClickListener{

	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;

	private TextView progressTopTv;
	private ProgressBar testProBar;
	private ScrollView scrollView;
	private TextView stapInfoTv;
	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_print);
		//获取上次测试结果
		dataList = functionDao.findDataList();
		// A null result from the DAO becomes an empty list; setTestRange still needs an entry at
		// position.
		if(dataList == null) dataList = new ArrayList<Parcelable>();
		//开始测试位置
		position = getIntent().getExtras().getInt("position", 0);
		//测试进度
		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		//进度条
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());//设置总条数
		//列表控制
		scrollView = (ScrollView) findViewById(R.id.function_print_scrollview);
		//内容区域
		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
		//下一步
		btnNext = (Button) findViewById(R.id.btn_print_test_next);
		btnNext.setOnClickListener(this);
		//执行按钮
		findViewById(R.id.btn_begin).setOnClickListener(this);
		setTestRange();
	}

	/**
	 * 设置当前测试项目
	 */
	private void setTestRange(){
		//表明测试进度
		progressTopTv.setText(new StringBuilder().append(position+1)
				.append("/").append(dataList.size()).toString());
		// Progress is one-based: position 2 of 8 items shows 3/8.
		testProBar.setProgress(position+1);
		//设置测试说明
		TestItemFunctionBean item = (TestItemFunctionBean) dataList.get(position);
		String s = new StringBuilder().append(item.itemName).append(":\n").toString()
				+ getResources().getString(R.string.print_test_warn);
		stapInfoTv.setText(s);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		default:
			break;
		}
	}

	//-----------------------------打印相关-----------------------------
	private Printer printer = null;

	/**
	 * 启动打印动作
	 */
	private void testPrintStart(){
		// The printing notice is logged before the open, so it shows even when the printer cannot
		// be opened.
		updateLogInfo(getResources().getString(R.string.print_test_printing));
		//打开打印机
		if (printer == null) {
			try {
				printer = WeiposImpl.as().openPrinter();

				printer.setOnEventListener(new IPrint.OnEventListener() {

					public void onEvent(final int what, final String info) {
						//跑在主线程上
						runOnUiThread(new Runnable() {
							public void run() {
								updateLogInfo(info);
							}
						});
					}
				});
			} catch (Exception e) {}
			// An exception from opening leaves printer null, and this check turns that into a
			// logged message and stops.
			if (printer == null) {
				updateLogInfo(getResources().getString(R.string.print_sdk_not_init));
				return;
			}
			// After a successful open the listener is set again, forwarding each event's info text
			// to the log on the main thread.
			printer.setOnEventListener(new IPrint.OnEventListener() {

				public void onEvent(final int what, final String info) {
					//跑在主线程上
					runOnUiThread(new Runnable() {
						public void run() {
							updateLogInfo(info);
						}
					});
				}
			});
		}  
		if (printer == null) {
			updateLogInfo(getResources().getString(R.string.print_sdk_not_init));
		} else {
			String strInfo = getResources().getString(R.string.print_test_info);
			// One press sends one print job; results come back through the event listener as log
			// lines.
			printer.printText(strInfo, Printer.FontFamily.SONG, Printer.FontSize.LARGE, Printer.FontStyle.NORMAL, IPrint.Gravity.CENTER);
		}
	}

	private void updateLogInfo(String msg){

		StringBuffer sb = new StringBuffer();
		//历史记录
		String historyStr = stapInfoTv.getText().toString();
		sb.append(historyStr);
		//拼接当前测试数据
		sb.append(new StringBuilder().append(msg).append("\n").toString());

		stapInfoTv.setText(sb.toString());
		//滚动到底部
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_begin:
				//开始打印
				testPrintStart();
				break;
			case R.id.btn_print_test_next:
				Intent intent = new Intent(this, FunctionLoopPrintActivity.class);
				// position+1 moves the loop-print screen on to the next test item in the list.
				intent.putExtra("position", position + 1);
				startActivity(intent);
				// finish removes this screen so that going back from the next one does not return
				// here.
				finish();
				break;
		}
	}
}
