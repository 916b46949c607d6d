/*
 * Runs the magnetic stripe card step of a sequence of test items. onCreate shows the step's place
 * in the item list and opens the card reader. Two seconds later, ReadDataRunnable starts polling
 * readCard once a second through a Handler on the UI thread. Each non-empty read raises a counter
 * kept under a ShareDataLocal key and redraws the status text through updateLogInfo, which joins
 * the header from setTestRange with that counter. The clear button resets the counter, the next
 * button opens the NFC step with the following position and finishes this one, and onDestroy
 * removes any pending poll.
 */
package cn.zenvavan.test.function;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.shellinfo.wall.local.ShareDataLocal;
import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.util.Constant;
import cn.zenvavan.test.vo.TestItemFunctionBean;

import java.util.ArrayList;

public class FunciontMagneticActivity extends BaseActivity implements
		android.view.View.OnClickListener, Handler.Callback {

	public static final int MSG_TIMEING = 0x00;

	private TextView progressTopTv;// 显示顶部的测试进度情况
	private ProgressBar testProBar;// 测试进度条情况
	private TextView stapInfoTv;// 显示当前阶段的结果信息

	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;
	private int doCount = 0;

	private String headerInfo = null;

	private ReadDataRunnable mReadDataRunnable = new ReadDataRunnable();
	private Handler mHandler = null;
	private int time = 0;

	private MagneticReader mMagneticReader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_magnetic);
		dataList = functionDao.findDataList();
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}

		// The item index comes from the "position" extra; the intent must carry extras, and the
		// index must be valid in dataList, since setTestRange fetches that item.
		position = this.getIntent().getExtras().getInt("position", 0);

		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

		this.findViewById(R.id.btn_clear_magnetic_doing_count)
				.setOnClickListener(this);

		this.findViewById(R.id.btn_test_next).setOnClickListener(this);

		// setTestRange must run before updateLogInfo, because updateLogInfo prefixes headerInfo,
		// which is null until setTestRange builds it.
		setTestRange();

		updateLogInfo(null);

		// Opening the reader can throw. The error is printed, and a null mMagneticReader shows
		// the failure in place of the prompt.
		initMagneticStripeCardSdk();

		// The Handler must exist before the first poll is scheduled; created here on the UI
		// thread, it runs ReadDataRunnable on that thread.
		mHandler = new Handler(this);

		readMagneticCardDataTimeing();
	}

	private void readMagneticCardDataTimeing() {
		// Removing first keeps at most one poll pending, so calling this again restarts the
		// 2-second delay instead of starting a second polling loop.
		mHandler.removeCallbacks(mReadDataRunnable);
		mHandler.postDelayed(mReadDataRunnable, 2000);
	}

	/**
	 * 根据当前的position，判断进度条以及显示当前阶段的信息描述， 并且更新具体的测试结果等信息
	 */
	private void setTestRange() {
		// 设置进度条以及信息信息等
		progressTopTv.setText(new StringBuilder().append(position + 1)
				.append("/").append(dataList.size()).toString());
		// Progress is one-based: with position 0 and 5 items the text above reads "1/5" and the
		// bar is set to 1.
		testProBar.setProgress(position + 1);
		TestItemFunctionBean obj = (TestItemFunctionBean) dataList
				.get(position);
		headerInfo = new StringBuilder().append(obj.itemName).append(":\n")
				.toString()
				+ getResources().getString(R.string.magcard_test_warn);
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

	private void initMagneticStripeCardSdk() {
		try {
			mMagneticReader = WeiposImpl.as().openMagneticReader();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Called from onCreate on the UI thread, so runOnUiThread runs the check at once; a null
		// reader replaces the idle text with the init failure message.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mMagneticReader == null) {
					updateLogInfo(getResources().getString(
							R.string.magcard_initsdk_failed));
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mReadDataRunnable);

		}
		super.onDestroy();
	}

	class ReadDataRunnable implements Runnable {
		@Override
		public void run() {
			time++;
			//读取磁条卡数据
			if (mMagneticReader == null) {
				updateLogInfo(getResources().getString(
						R.string.magcard_initsdk_failed));
				return;
			}
			try {
				final byte[] cardByte = mMagneticReader.readCard();
				// A null or empty result means no card was read in this poll, and it leaves the
				// count and the text unchanged.
				if (cardByte != null && cardByte.length != 0) {
					// The count is kept in ShareDataLocal rather than in a field, so this
					// read-increment-write, updateLogInfo and the clear button all see the same
					// value.
					int count = ShareDataLocal.getInstance(
							FunciontMagneticActivity.this).getIntValue(
							Constant.KEY_TEST_FUNCTIONT_MAGNETIC_COUNT, 0);
					count++;
					ShareDataLocal.getInstance(FunciontMagneticActivity.this)
							.setIntValue(Constant.KEY_TEST_FUNCTIONT_MAGNETIC_COUNT, count);
					updateLogInfo(getResources().getString(
							R.string.magcard_read_succeed));
				}
			} catch (Exception e) {
			}

			if (time > Integer.MAX_VALUE) {
				mHandler.removeCallbacks(mReadDataRunnable);
				return;
			} else {
				// Rescheduling from inside run keeps polling every 1000 ms; exceptions from
				// readCard are swallowed above, so a failed read does not stop the loop.
				mHandler.postDelayed(mReadDataRunnable, 1000);
			}
		}
	}

	/**
	 * Builds the status from headerInfo plus one of four texts. With a zero count it adds either
	 * the no-test message or text. Otherwise it adds the times message with the count, followed by
	 * either the earlier-times message or text. For example, count 3 and text "ok" give the
	 * header, then the times message with 3, then "ok".
	 */
	private void updateLogInfo(String text) {
		StringBuffer sb = new StringBuffer();
		int count = ShareDataLocal.getInstance(this).getIntValue(
				Constant.KEY_TEST_FUNCTIONT_MAGNETIC_COUNT, 0);
		sb.append(new StringBuilder().append(headerInfo).append("\n")
				.toString());

		if (count == 0) {
			if (text == null) {
				sb.append(getResources().getString(R.string.magcard_no_test));
			} else {
				sb.append(new StringBuilder().append(text).append("\n")
						.toString());
			}
		} else {
			if (text == null) {
				sb.append(new StringBuilder()
						.append(getResources().getString(
								R.string.magcard_test_times)).append(count)
						.append("\n")
						.append(getResources().getString(R.string.magcard_test_times_before))
						.append("\n").toString());
			} else {
				sb.append(new StringBuilder()
						.append(getResources().getString(
								R.string.magcard_test_times)).append(count)
						.append("\n").append(text).append("\n").toString());
			}

		}
		stapInfoTv.setText(sb.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Resetting to 0 and redrawing with null text shows the no-test message again.
		case R.id.btn_clear_magnetic_doing_count:
			ShareDataLocal.getInstance(FunciontMagneticActivity.this)
					.setIntValue(Constant.KEY_TEST_FUNCTIONT_MAGNETIC_COUNT, 0);
			updateLogInfo(null);
			break;
		case R.id.btn_test_next:
			Intent intent = new Intent(FunciontMagneticActivity.this,
					FunciontNfcActivity.class);
			// The next step receives position + 1, and finish removes this screen from the back
			// stack.
			intent.putExtra("position", position + 1);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_TIMEING:
			readMagneticCardDataTimeing();
			break;

		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this callback.
		return false;
	}
}
