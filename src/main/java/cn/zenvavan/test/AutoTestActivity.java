/*
 * Runs the automatic part of a factory test on one screen: a T-Flash card copy check, a mobile
 * data check and a PSAM card check, each recording pass or fail through TestItemDao. A background
 * dispatcher thread sends the code of the current step to handleMessage on the UI thread, which
 * advances position and runs that check. The volatile isTesting flag is cleared when a check
 * finishes, and that tells the dispatcher when to send the next step. The mobile check can end
 * later, after polling network state through mHandler and a server probe in ToolsUtil. Results go
 * into a text log in sb and show as icons, and once position passes the automatic steps either
 * button opens ScreenColorActivity.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.service.sam.SamResult;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.comp.CheckNetwortCallback;
import cn.zenvavan.test.db.TestItemDao;
import cn.zenvavan.test.util.ToolsUtil;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AutoTestActivity extends BaseActivity implements View.OnClickListener,
		Handler.Callback {

	/**
	 * Test items loaded from TestItemDao; its size is the progress total, and saveNoPassData and
	 * savePassData index it by step code.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private ArrayList<Parcelable> testList = new ArrayList<Parcelable>();
	/**
	 * Code of the next step to run: the dispatcher thread reads it to choose a message and
	 * handleMessage increments it, so -1, 0 and 1 select T-Flash, mobile and PSAM in that order.
	 */
	private int position = 0;
	private TextView progressTopTv;
	private ProgressBar testProBar;
	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;
	/**
	 * Shared between the dispatcher thread and the UI thread: the dispatcher sets it before
	 * sending a step, and the UI thread clears it when that step's check ends.
	 */
	private volatile boolean isTesting = false;

	/**
	 * Number of automatic steps; the buttons stay blocked while position is at most autoCount - 1,
	 * and ScreenColorActivity is started with this value as its position.
	 */
	private final static int autoCount = 2;

	private Thread testThread;

	/**
	 * Step codes; position takes these values to choose which check the dispatcher sends next.
	 */
	private final static int MSG_REQUEST_2G3G = 0;
	private final static int MSG_REQUEST_PSAM = 1;
	private final static int MSG_REQUEST_T_FLASH = -1;

	/**
	 * Bound to this activity's handleMessage in onCreate, so messages sent from the dispatcher
	 * thread run on the UI thread.
	 */
	private Handler handler;
	private PsamManager psamManager;

	private ImageView tflashIv;
	private ImageView mobileIv;
	private ImageView psamIv;

	/** 进度框 */
	private ProgressDialog pd;

	/**
	 * Log of step messages; each step appends a line and the whole text is set into stapInfoTv
	 * again.
	 */
	private StringBuilder sb;

	public static final int MSG_TESTCONNECT = 6;

	private TestConnectRunnable mTestConnectRunnable = new TestConnectRunnable();

	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * mTestConnectRunnable posted here runs on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_TESTCONNECT) {
				check2Server();
			}
			return false;
		}
	});

	/**
	 * Polls network state once a second while waiting for mobile data; after more than 10 failed
	 * polls it records the mobile step as failed, and as soon as the network is up it hands over
	 * to the server probe.
	 */
	class TestConnectRunnable implements Runnable {

		@Override
		public void run() {
			if (!ToolsUtil.checkNetworkState(AutoTestActivity.this)) {
				// Counts failed polls: poll n sets time to n, so the 11th failure ends the wait,
				// about eleven seconds after check2Server first posted the poll.
				time++;

				if (time > 10) {

					mHandler.removeCallbacks(mTestConnectRunnable);

					sb.append(getResources().getString(
							R.string.checking_mobel_failed)
							+ "\n");
					stapInfoTv.setText(sb.toString());
					// Clearing the flag lets the dispatcher go on to the PSAM step.
					isTesting = false;
					if (pd != null) {
						pd.dismiss();
					}

					saveNoPassData(MSG_REQUEST_2G3G);
					showCheckResult(MSG_REQUEST_2G3G, false);

				} else {
					mHandler.postDelayed(mTestConnectRunnable, 1000);
				}

			} else {
				check2Server2();

			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auto_test);
		testItemDao = new TestItemDao(this);
		dataList = testItemDao.findDataList();
		// findDataList may return null; an empty list keeps size() and the progress text working.
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}
		// The starting step comes from the launching intent; with the default 0 the run begins at
		// the mobile step and skips T-Flash.
		position = getIntent().getExtras().getInt("position", 0);

		if (autoCount <= dataList.size()) {

			for (int i = 0; i < autoCount; i++) {
				testList.add(dataList.get(i));
			}

		}

		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		// Progress is shown as position + 1 of the item count, e.g. 1/5 then 2/5 for five items.
		testProBar.setMax(dataList.size());
		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
		btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);

		handler = new Handler(this);

		// If the PSAM manager cannot be opened the exception is dropped and psamManager stays
		// null, which testPsam reports as a failed step.
		try {
			psamManager = WeiposImpl.as().openPsamManager();
		} catch (Exception e) {

		}
		tflashIv = (ImageView) findViewById(R.id.t_flash_check_status);
		mobileIv = (ImageView) findViewById(R.id.mobile_check_status);
		psamIv = (ImageView) findViewById(R.id.psam_check_status);

		// Status icons stay hidden until showCheckResult reveals the one for a finished step.
		tflashIv.setVisibility(View.GONE);
		mobileIv.setVisibility(View.GONE);
		psamIv.setVisibility(View.GONE);

		// Starts the dispatcher last, once every view and the handler are ready.
		setTestRange();
	}

	private void setTestRange() {
		progressTopTv
				.setText(String.valueOf(position + 1) + "/" + dataList.size());
		testProBar.setProgress(position + 1);

		// A fresh log for this run.
		sb = new StringBuilder();
		// Dispatcher loop. When no step is running, it sets isTesting and then sends the message for
		// the current position, so a step that finishes at once clears the flag after it is set. It
		// then waits at least one second before checking again, so each step runs once. After it
		// sends the PSAM step it returns, because that step is the last one.
		testThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!Thread.interrupted()) {
					if (isTesting) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					} else {
						isTesting = true;
						Message msg = new Message();
						switch (position) {

						case MSG_REQUEST_T_FLASH:
							msg.what = MSG_REQUEST_T_FLASH;
							handler.sendMessage(msg);
							break;
						case MSG_REQUEST_2G3G:
							msg.what = MSG_REQUEST_2G3G;
							handler.sendMessage(msg);
							break;
						case MSG_REQUEST_PSAM:
							msg.what = MSG_REQUEST_PSAM;
							handler.sendMessage(msg);
							return;
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			}
		});
		testThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting stops the dispatcher so it does not post steps to a destroyed activity; the
		// network poll and its progress dialog end with the screen too.
		if (testThread != null) {
			testThread.interrupt();
			testThread = null;
		}
		mHandler.removeCallbacks(mTestConnectRunnable);
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * 
	 * 把系统的 build.prop 复制到SDCARD2，以此检测T卡是否可用。
	 * 
	 */
	private void copySytemFile2Sd() {
		// 判断SD卡是否已挂载
		String storageState = Environment.getExternalStorageState();
		// The card check goes on only when primary external storage is mounted; otherwise the step
		// fails at once.
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			String sdcard2Path = getSDCard2MemoryPath();// 得到SDCARD2的路径

			try {
				// StatFs throws when the path cannot be queried, and that is taken as no card
				// present.
				new StatFs(sdcard2Path);
			} catch (Exception e) {
				e.printStackTrace();
				sb.append("检测失败，没有检测到T卡。\n");
				stapInfoTv.setText(sb.toString());
				saveNoPassData(MSG_REQUEST_T_FLASH);
				showCheckResult(MSG_REQUEST_T_FLASH, false);
				return;
			}

			File root = Environment.getRootDirectory();
			if (root == null) {
				sb.append("检测失败，无法复制文件\n");
				stapInfoTv.setText(sb.toString());
				saveNoPassData(MSG_REQUEST_T_FLASH);
				showCheckResult(MSG_REQUEST_T_FLASH, false);

			} else {
				FileInputStream fosfrom = null;
				FileOutputStream fosto = null;
				try {
					String rootDir = root.getCanonicalPath();

					// The file copied is build.prop from the system root directory; reading it and
					// writing the copy shows the card can be written.
					File buildFileFrom = new File(rootDir + "/build.prop");
					File buildFileto = new File(getSDCard2MemoryPath()
							+ "/build.prop");
					if (!buildFileFrom.exists()) {
						sb.append("检测失败，无法复制文件\n");
						stapInfoTv.setText(sb.toString());
						saveNoPassData(MSG_REQUEST_T_FLASH);
						showCheckResult(MSG_REQUEST_T_FLASH, false);
					} else if (!buildFileFrom.isFile()) {
						sb.append("检测失败，无法复制文件\n");
						stapInfoTv.setText(sb.toString());
						saveNoPassData(MSG_REQUEST_T_FLASH);
						showCheckResult(MSG_REQUEST_T_FLASH, false);
					} else if (!buildFileFrom.canRead()) {
						sb.append("检测失败，无法复制文件\n");
						stapInfoTv.setText(sb.toString());
						saveNoPassData(MSG_REQUEST_T_FLASH);
						showCheckResult(MSG_REQUEST_T_FLASH, false);

					} else {
						// Creates the card directory if missing and removes any earlier copy, so
						// the file is written fresh.
						if (!buildFileto.getParentFile().exists()) {
							buildFileto.getParentFile().mkdirs();
						}
						if (buildFileto.exists()) {
							buildFileto.delete();
						}
						fosfrom = new FileInputStream(
								buildFileFrom);
						fosto = new FileOutputStream(
								buildFileto);
						// Copies in 1024-byte chunks until read returns -1 at end of file.
						byte bt[] = new byte[1024];
						int c;
						while ((c = fosfrom.read(bt)) > 0) {
							fosto.write(bt, 0, c); // 将内容写到新文件当中
						}
						fosfrom.close();
						fosto.close();
						sb.append("检测成功，文件已经拷贝到T卡中\n");
						stapInfoTv.setText(sb.toString());
						// Success is shown and saved only after both streams closed without error;
						// an IOException while copying or closing goes to the failure branch.
						showCheckResult(MSG_REQUEST_T_FLASH, true);
						savePassData(MSG_REQUEST_T_FLASH);
					}

				} catch (IOException e) {
					e.printStackTrace();
					// Closes whichever stream was opened before the failure, ignoring a second
					// error.
					try {
						if (fosfrom != null) {
							fosfrom.close();
						}
						if (fosto != null) {
							fosto.close();
						}
					} catch (IOException ignored) {
					}
					sb.append("检测失败，没有检测到T卡。\n");
					stapInfoTv.setText(sb.toString());
					saveNoPassData(MSG_REQUEST_T_FLASH);
					showCheckResult(MSG_REQUEST_T_FLASH, false);
				}
			}
		} else {

			sb.append("检测失败，没有检测到T卡。\n");
			stapInfoTv.setText(sb.toString());
			saveNoPassData(MSG_REQUEST_T_FLASH);
			showCheckResult(MSG_REQUEST_T_FLASH, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_test_c_class_no_pass:
			// With the normal order position reaches 2 only after the PSAM step's message was
			// handled, e.g. start 0, after the mobile step 1, after PSAM 2; before that both
			// buttons only show a toast.
			if (position <= autoCount - 1) {
				Toast.makeText(
						AutoTestActivity.this,
						getResources().getString(R.string.test_item_left),
						Toast.LENGTH_LONG).show();
			} else {
				// Both buttons lead to the same next screen; which one was pressed is not recorded
				// here.
				Intent intent = new Intent(AutoTestActivity.this,
						ScreenColorActivity.class);
				intent.putExtra("position", autoCount);
				startActivity(intent);
				finish();

			}
			break;
		case R.id.btn_test_c_class_pass:
			if (position <= autoCount - 1) {
				Toast.makeText(
						AutoTestActivity.this,
						getResources().getString(R.string.test_item_left),
						Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(AutoTestActivity.this,
						ScreenColorActivity.class);
				intent.putExtra("position", autoCount);
				startActivity(intent);
				finish();
			}
			break;
		}
	}

	/**
	 * 得到设备内存的跟目录位置
	 * 
	 * @return
	 */
	private String getInternalMemoryPath() {
		return Environment.getDataDirectory().getPath();
	}

	/**
	 * 得到SDCARD的跟目录的路径
	 * 
	 * @return
	 */
	private String getExternalMemoryPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private String getSDCard2MemoryPath() {
		// Fixed path used both for the StatFs probe and as the copy destination.
		return "/mnt/external_sd";
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Shows the number of the step being run before position advances, so the dispatcher's
		// next pass picks the following step.
		progressTopTv
				.setText(String.valueOf(position + 1) + "/" + dataList.size());
		testProBar.setProgress(position + 1);
		position++;

		switch (msg.what) {
		case MSG_REQUEST_T_FLASH:
			sb.append("正在检测T-Flash卡...\n");
			stapInfoTv.setText(sb.toString());
			copySytemFile2Sd();
			// The card copy runs synchronously, so its step is finished here.
			isTesting = false;
			break;
		case MSG_REQUEST_2G3G:
			sb.append(getResources().getString(R.string.checking_2g3g) + "\n");
			stapInfoTv.setText(sb.toString());
			// No flag reset here: simTest, the poll or the server probe clears isTesting when the
			// mobile check really ends.
			simTest();
			break;
		case MSG_REQUEST_PSAM:
			sb.append(getResources().getString(R.string.checking_psam) + "\n");
			stapInfoTv.setText(sb.toString());
			testPsam();
			isTesting = false;
			break;

		}
		return false;
	}

	/**
	 * Reveals the icon for one step and sets its success or failure image; other codes change
	 * nothing.
	 */
	private void showCheckResult(int stap, boolean isSucess) {
		switch (stap) {
		case MSG_REQUEST_T_FLASH:
			tflashIv.setVisibility(View.VISIBLE);
			if (isSucess) {
				tflashIv.setBackgroundResource(R.drawable.ico_success);
			} else {
				tflashIv.setBackgroundResource(R.drawable.ico_fail);
			}
			break;
		case MSG_REQUEST_2G3G:
			mobileIv.setVisibility(View.VISIBLE);
			if (isSucess) {
				mobileIv.setBackgroundResource(R.drawable.ico_success);
			} else {
				mobileIv.setBackgroundResource(R.drawable.ico_fail);
			}
			break;
		case MSG_REQUEST_PSAM:
			psamIv.setVisibility(View.VISIBLE);
			if (isSucess) {
				psamIv.setBackgroundResource(R.drawable.ico_success);
			} else {
				psamIv.setBackgroundResource(R.drawable.ico_fail);
			}
			break;
		}
	}

	/**
	 * 2g/3g检测
	 */
	private void simTest() {
		TelephonyManager tManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the step fails at once.
		if (tManager == null) {
			sb.append(getResources().getString(R.string.checking_simcard)
					+ "\n");

			stapInfoTv.setText(sb.toString());
			isTesting = false;
			saveNoPassData(MSG_REQUEST_2G3G);
			showCheckResult(MSG_REQUEST_2G3G, false);
		} else {
			if (tManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				// 关闭wifi
				WifiManager mWifi = (WifiManager) this
						.getSystemService(Context.WIFI_SERVICE);
				// Wi-Fi is turned off so that the network check below depends on the mobile
				// connection.
				if (mWifi.isWifiEnabled()) {
					mWifi.setWifiEnabled(false);
				}

				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mobile = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobile != null) {
					// 判断2g/3g是否已连接
					if (mobile.getState() != NetworkInfo.State.CONNECTED) {
						// A true result only means the reflective call did not throw; check2Server
						// still waits for the network to come up.
						boolean isOpen = setMobileData(true);// 自动打开移动网络
						if (isOpen) {
							// 检测移动网络数据通信情况
							check2Server();
						} else {
							sb.append(getResources().getString(
									R.string.checking_simcard_failed)
									+ "\n");
							stapInfoTv.setText(sb.toString());
							isTesting = false;
							saveNoPassData(MSG_REQUEST_2G3G);
							showCheckResult(MSG_REQUEST_2G3G, false);
						}

					} else {
						// 检测移动网络数据通信情况
						check2Server();
					}

				} else {
					// 检测移动网络数据通信情况
					check2Server();
				}
			} else {

				sb.append(getResources().getString(
						R.string.checking_simcard_noready)
						+ "\n");
				stapInfoTv.setText(sb.toString());
				isTesting = false;
				saveNoPassData(MSG_REQUEST_2G3G);
				showCheckResult(MSG_REQUEST_2G3G, false);
			}
		}
	}

	/**
	 * 设置移动数据的状态
	 * 
	 * @param enable
	 *            true打开，false不打开
	 * @return
	 */
	public boolean setMobileData(boolean enable) {

		// Looks up setMobileDataEnabled(boolean) on the ConnectivityManager by name and calls it
		// through reflection; any exception, such as the method being absent or the call being
		// refused, makes the result false.
		boolean result = true;
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			Class ownerClass = mConnectivityManager.getClass();

			Class[] argsClass = new Class[1];
			argsClass[0] = boolean.class;

			Method method = ownerClass.getMethod("setMobileDataEnabled",
					argsClass);

			method.invoke(mConnectivityManager, enable);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("移动数据设置错误: " + e.toString());

			result = false;

		}

		return result;

	}

	/**
	 * 移动数据是否打开
	 * 
	 * @param arg
	 * @return
	 */
	public boolean getMobileDataState(Object[] arg) {

		// With arg null the no-argument getMobileDataEnabled is looked up and called; any
		// exception, including unboxing a null result, leaves the answer false.
		boolean result = false;
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			Class ownerClass = mConnectivityManager.getClass();

			Class[] argsClass = null;
			if (arg != null) {
				argsClass = new Class[1];
				argsClass[0] = arg.getClass();
			}

			Method method = ownerClass.getMethod("getMobileDataEnabled",
					argsClass);

			Boolean isOpen = (Boolean) method.invoke(mConnectivityManager, arg);

			result = isOpen;

		} catch (Exception e) {

			System.out.println("得到移动数据状态出错");

		}

		return result;

	}

	/**
	 * Number of failed network polls made by TestConnectRunnable.
	 */
	private int time = 0;

	/**
	 * 数据通信检测
	 */
	private void check2Server() {
		// One progress dialog is reused and stays up until the probe result or the poll timeout
		// dismisses it.
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		pd.setMessage(getResources().getString(R.string.checking_2g3g_trans));
		pd.show();

		if (ToolsUtil.checkNetworkState(this)) {
			check2Server2();
		} else {

			// Removing any pending poll first keeps only one queued if check2Server runs again.
			mHandler.removeCallbacks(mTestConnectRunnable);
			mHandler.postDelayed(mTestConnectRunnable, 1000);

		}

	}

	private void check2Server2() {
		// The probe's result is handed to the UI thread with runOnUiThread, which runs it at once
		// if already there, because it updates views, the dialog and isTesting.
		ToolsUtil.ckeck2Server(new CheckNetwortCallback() {

			@Override
			public void checkCallBack(final boolean flag) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (pd != null) {
							pd.dismiss();
						}
						if (flag) {
							sb.append(getResources().getString(
									R.string.checking_mobel_succeed)
									+ "\n");
							stapInfoTv.setText(sb.toString());
							isTesting = false;

							showCheckResult(MSG_REQUEST_2G3G, true);
							savePassData(MSG_REQUEST_2G3G);
						} else {

							sb.append(getResources().getString(
									R.string.checking_mobel_failed)
									+ "\n");
							stapInfoTv.setText(sb.toString());
							isTesting = false;

							saveNoPassData(MSG_REQUEST_2G3G);
							showCheckResult(MSG_REQUEST_2G3G, false);
						}
					}

				});
			}
		}, this);
	}

	/**
	 * psam检测
	 */
	private void testPsam() {
		// 获取psam模块
		if (psamManager == null) {
			sb.append(getResources().getString(R.string.checking_psam_failed)
					+ "\n");
			stapInfoTv.setText(sb.toString());
			saveNoPassData(MSG_REQUEST_PSAM);
			showCheckResult(MSG_REQUEST_PSAM, false);
		} else {
			try {
				// Five-byte command whose other bytes stay zero; only bytes 1 and 4 are filled.
				byte[] commandByte = new byte[5];
				// 获取随机数模式
				commandByte[1] = (byte) 0x84;
				// 随机数长度
				commandByte[4] = 0x04;
				SamResult samResult = psamManager.doCommand(commandByte);
				byte[] random = null;
				// The check passes only when the response carries non-empty data; a null result or
				// empty data counts as failure.
				if (samResult != null) {
					random = samResult.getData();
				}

				// 检测成功
				if (random != null && random.length != 0) {
					sb.append(getResources().getString(
							R.string.checking_psam_succeed)
							+ "\n");

					showCheckResult(MSG_REQUEST_PSAM, true);
					savePassData(MSG_REQUEST_PSAM);
				} else {
					sb.append(getResources().getString(
							R.string.checking_psam_failed)
							+ "\n");
					saveNoPassData(MSG_REQUEST_PSAM);
					showCheckResult(MSG_REQUEST_PSAM, false);
				}
				stapInfoTv.setText(sb.toString());
			} catch (Exception e) {
				// Any exception from the command fails the step, and its message goes into the
				// log.
				sb.append("检测失败，" + e.getMessage() + "\n");
				saveNoPassData(MSG_REQUEST_PSAM);
				showCheckResult(MSG_REQUEST_PSAM, false);
				stapInfoTv.setText(sb.toString());
			}
		}

	}

	private void saveNoPassData(int position) {
		// The step code is the list index, so the mobile step updates item 0 and the PSAM step
		// item 1; status 3 is written for a failure and the item is passed to the DAO to store.
		TestItemBean item = (TestItemBean) dataList.get(position);
		item.status = 3;
		this.testItemDao.updateDataInfo(item);
	}

	private void savePassData(int position) {
		// Same indexing as saveNoPassData, writing status 2 for a pass.
		TestItemBean item = (TestItemBean) dataList.get(position);
		item.status = 2;
		this.testItemDao.updateDataInfo(item);
	}

}
