/*
 * Runs a timed print loop for one test item: the screen shows the item's name and a warning, the
 * user enters a duration in minutes through a dialog, and the start button then prints the test
 * text once a second until that many seconds have run out. A single PrintDataRunnable is posted on
 * mHandler, decrements the shared time counter on each tick and reposts itself while isPrinting
 * holds. stopPrint is the shared shutdown path, reached when the counter runs out, when the
 * printer cannot be opened or when the printer SDK reports certain events; it resets time, hides
 * the countdown and removes the pending tick.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.view.NormalDialog;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;

public class FunctionLoopPrintActivity extends BaseActivity implements View.OnClickListener, Handler.Callback{

	/**
	 * Message code checked in handleMessage; receiving it restarts the one-second loop through
	 * beginLoopPrint.
	 */
	public static final int MSG_TIMEING = 0;//定时执行打印程序msg
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	/**
	 * Index into dataList of the item under test, read from the launching intent; setTestRange
	 * expects it to name an existing entry.
	 */
	private int position = 0;

	private TextView progressTopTv;
	private ProgressBar testProBar;
	private ScrollView scrollView;
	private TextView stapInfoTv;
	private TextView loopTimeTv;
	private Button btnNext;
	/**
	 * Set by setTestRange and reused as the first part of every log rebuild in updateLogInfo.
	 */
	private String headerInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_loop_print);
		//获取上次测试结果
		dataList = functionDao.findDataList();
		// The DAO can return null; an empty list keeps the size() calls working, but setTestRange
		// still needs an entry at position.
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

		loopTimeTv = (TextView) findViewById(R.id.test_loop_print_time_info);
		// The countdown line stays hidden until a run starts and is hidden again by stopPrint.
		loopTimeTv.setVisibility(View.GONE);
		//下一步
		btnNext = (Button) findViewById(R.id.btn_loop_print_finish);
		btnNext.setOnClickListener(this);
		//执行按钮
		findViewById(R.id.btn_loop_print_set_time).setOnClickListener(this);//设置执行时间
		findViewById(R.id.btn_begin_print).setOnClickListener(this);//打印
		// setTestRange must run before updateLogInfo, which reads headerInfo; while headerInfo is
		// still null, StringBuffer.append would write the text "null".
		setTestRange();
		updateLogInfo(null);
		// The handler is created before initPrintSdk because a failed open calls stopPrint, which
		// uses mHandler.
		mHandler = new Handler(this);
		//初始化打印sdk
		initPrintSdk();
	}

	/**
	 * 设置当前测试项目
	 */
	private void setTestRange(){
		//表明测试进度
		progressTopTv.setText(new StringBuilder().append(position+1)
				.append("/").append(dataList.size()).toString());
		// Progress is one-based: position 0 of 5 items shows 1/5 and fills one step of a bar whose
		// maximum is 5.
		testProBar.setProgress(position+1);
		//设置测试说明
		TestItemFunctionBean item = (TestItemFunctionBean) dataList.get(position);
		headerInfo = new StringBuilder().append(item.itemName).append(":\n").toString()
				+ getResources().getString(R.string.print_loop_test_warn);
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

	//-----------------------------打印相关-----------------------------
	private Printer printer = null;//打印
	/**
	 * One runnable instance is reused for every tick, so removeCallbacks with it clears whichever
	 * tick is pending.
	 */
	private PrintDataRunnable mTestPrintRunnable = new PrintDataRunnable();//打印任务
	private Handler mHandler = null;
	/**
	 * Seconds left in the current run; set to printTime*60 on start and by stopPrint, and
	 * decremented once per tick.
	 */
	private int time = 0;
	/**
	 * True from the start press until stopPrint or a printer event ends the run; it blocks a
	 * second start and decides whether a tick reposts itself.
	 */
	private boolean isPrinting = false;
	/**
	 * Minutes entered in the dialog; 0 until the user sets a value, and the start button refuses
	 * any value not above 0.
	 */
	private int printTime;//打印时长(分钟)
	/**
	 * 初始化打印
	 */
	private void initPrintSdk() {
		// The printer is opened only once; later calls keep the existing instance.
		if (printer == null) {
			try {
				printer = WeiposImpl.as().openPrinter();
				printer.setOnEventListener(new IPrint.OnEventListener() {

					@Override
					public void onEvent(final int what, final String info) {
						//跑在主线程上
						runOnUiThread(new Runnable() {
							public void run() {
								// Events 0, 1, 2, 4 and 6 end the loop with the SDK's info text as
								// the log message; other codes change nothing here.
								switch (what) {
									case 0:
									case 1:
									case 4:
									case 6:
									case 2:
										stopPrint(info);
										isPrinting = false;
										break;
								}
							}
						});
					}
				});
			} catch (Exception e) {
				// An exception while opening the printer or registering the listener is reported
				// the same way as a null printer.
				stopPrint(getResources().getString(R.string.print_sdk_not_init));
			}
			if (printer == null) {
				stopPrint(getResources().getString(R.string.print_sdk_not_init));
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (printer != null) {
			printer = null;
		}
		// Removing the pending tick keeps the runnable from firing on a destroyed activity.
		mHandler.removeCallbacks(mTestPrintRunnable);
		super.onDestroy();
	}

	/**
	 * 打印完成
	 * @param msg
	 */
	private void stopPrint(String msg){
		updateLogInfo(msg);
		isPrinting = false;
		// time is refilled to the full duration so the counter reads as reset after the run; a new
		// start sets it again anyway.
		time = printTime*60;
		loopTimeTv.setVisibility(View.GONE);
		mHandler.removeCallbacks(mTestPrintRunnable);
	}
	/**
	 * 执行一次打印操作
	 */
	private void print() {
		if (printer == null) {
			stopPrint(getResources().getString(R.string.print_sdk_not_init));
		} else {
			String strInfo = getResources().getString(R.string.print_test_info);
			// Each call sends one print job of the test text; completion and errors come back
			// through the listener set in initPrintSdk.
			printer.printText(strInfo, Printer.FontFamily.SONG, Printer.FontSize.LARGE, Printer.FontStyle.NORMAL, IPrint.Gravity.CENTER);
		}
	}
	/**
	 * 定时执行打印操作
	 */
	private void beginLoopPrint(){
		// Clearing first leaves at most one tick pending even when a tick is already queued; the
		// first print comes one second after this call.
		mHandler.removeCallbacks(mTestPrintRunnable);
		mHandler.postDelayed(mTestPrintRunnable, 1000);//每秒打印
	}

	/**
	 * 打印内容
	 */
	class PrintDataRunnable implements Runnable{
		@Override
		public void run() {
			// Worked example: printTime 2 gives time 120; ticks take it from 119 down to 0 with a
			// print each, 120 prints in all, and the 121st tick sees -1 and ends the run.
			time--;
			if(time < 0){
				//执行完毕
				stopPrint(new StringBuilder().append(printTime).append("min")
						.append(getResources().getString(R.string.print_loop_time_compelet)).toString());
			}else{
				//继续执行
				print();
				// The countdown shows the configured minutes and the seconds still left after this
				// tick.
				loopTimeTv.setText(new StringBuilder().append(getResources().getString(R.string.print_loop_time))
					.append(printTime).append("min,").append(time).append("S").append(getResources()
								.getString(R.string.print_loop_time_compelet)).toString());
				// The tick posts itself again while the run is on, so the loop keeps going until
				// stopPrint ends it, also from within print().
				if (isPrinting) {
					mHandler.postDelayed(mTestPrintRunnable, 1000);//每秒打印
				}
			}
		}
	}
	/**
	 * 显示打印列表
	 * @param msg
	 */
	private void updateLogInfo(String msg){

		// The log is rebuilt from headerInfo and the duration line every time, so a new message
		// replaces the previous one instead of piling up.
		StringBuffer sb = new StringBuffer();
		//测试说明
		sb.append(headerInfo);
		//顶部附加
		sb.append(new StringBuilder().append(getResources().getString(R.string.print_loop_time)).append(printTime).append("min\n").toString());
		//拼接当前测试数据
		if(msg != null)
		sb.append(new StringBuilder().append(msg).append("\n").toString());

		stapInfoTv.setText(sb.toString());
		//滚动到底部
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	}
	//-------------------打印循环时间设置-----------------------
	private void showInputTimeDesc() {
		// Builds a numeric-input dialog for the run length in minutes; it only stores printTime
		// and does not start printing.
		final NormalDialog.Builder builder = new NormalDialog.Builder(this);
		LinearLayout itemView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.dialog_scan_count_layout, null);
		final EditText et = (EditText) itemView
				.findViewById(R.id.dialog_edittext);
		// TYPE_CLASS_NUMBER brings up a digit keypad; parseInt below still checks the text.
		et.setInputType(InputType.TYPE_CLASS_NUMBER);//数字键盘
		TextView msgTv = (TextView) itemView.findViewById(R.id.message);
		msgTv.setText(getResources().getString(R.string.print_loop_tishi));
		et.setHint(getResources().getString(R.string.print_loop_input));
		builder.setContentView(itemView);
		builder.setTitle(getResources().getString(R.string.camera_scan_key_tishi));
		// The negative button carries the input handling, while the positive button below only
		// dismisses the dialog.
		builder.setNegativeButton(getResources().getString(R.string.camera_scan_key_sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 销毁键盘
						InputMethodManager imm = (InputMethodManager) et
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard that was opened for the text field.
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(
									et.getApplicationWindowToken(), 0);
						}
						// Empty or blank input is rejected, and so is a value too large for int.
						String count = et.getEditableText().toString();
						if(count != null && count.trim().length() > 0){
							try {
								// A value of 0 is still accepted here; the start button rejects it
								// later.
								printTime = Integer.parseInt(count);//更新
							} catch (NumberFormatException e) {
								Toast.makeText(FunctionLoopPrintActivity.this
										, getResources().getString(R.string.print_loop_error_tishi), Toast.LENGTH_SHORT).show();
								// Returning here skips dismiss and the log refresh, so printTime
								// keeps its previous value.
								return;
							}
							// Refreshes the duration line so the new number of minutes shows
							// before a run starts.
							updateLogInfo(null);
							dialog.dismiss();
						}else{
							Toast.makeText(FunctionLoopPrintActivity.this
									, getResources().getString(R.string.print_loop_error_tishi), Toast.LENGTH_SHORT).show();
						}
					}
				});

		builder.setPositiveButton(getResources().getString(R.string.camera_scan_key_quxiao),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_loop_print_set_time:
				//显示时间输入提示
				showInputTimeDesc();
				break;
			case R.id.btn_loop_print_finish:
				onBackPressed();
				break;
			case R.id.btn_begin_print:
				// Worked example: 3 minutes becomes time 180, the run state is set and the first
				// tick is scheduled one second later.
				if(printTime > 0){
					if(!isPrinting){
						isPrinting = true;
						time = printTime*60;//时间换成秒
						loopTimeTv.setVisibility(View.VISIBLE);
						updateLogInfo(getResources().getString(R.string.print_now));
						//开始打印
						beginLoopPrint();
					}else{
						// A press during a run only shows a toast; the run in progress is not
						// restarted.
						Toast.makeText(this, getResources().getString(R.string.print_now), Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(this, getResources().getString(R.string.print_loop_error_tishi), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == MSG_TIMEING){
			//定时执行
			beginLoopPrint();
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
}
