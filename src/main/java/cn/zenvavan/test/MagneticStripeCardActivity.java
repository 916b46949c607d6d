/*
 * Runs the magnetic stripe card step: it opens a card reader and polls it every two seconds on the
 * main thread, appending a message to the instruction text whenever a read returns data. onCreate
 * builds the progress display, creates the Handler, opens the reader, and schedules the first
 * ReadDataRunnable. Each run with a reader reschedules itself, and onDestroy removes any pending
 * run. If the reader could not be opened, the runnable logs a failure once and does not repost.
 * Either verdict button saves status 3 or 2 and moves to PrintActivity at position + 1.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.pos.sdk.MagneticReader;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

/**
 * 测试磁条卡
 */


public class MagneticStripeCardActivity extends BaseActivity implements View.OnClickListener, Handler.Callback {

  private TextView progressTopTv;
  private ProgressBar testProBar;
  private TextView stapInfoTv;
  private Button btnCnoPass;
  private Button btnCpass;

  private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
  private int position = 0;

  private MagneticReader mMagneticReader;

  /**
   * One shared instance, so removeCallbacks can cancel exactly the runnable that was posted.
   */
  private ReadDataRunnable mReadDataRunnable = new ReadDataRunnable();

  /**
   * Created in onCreate with this activity as its Callback; posts run on the thread that created
   * it, the main thread.
   */
  private Handler mHandler = null;

    /**
     * Counts runs of ReadDataRunnable, one per run including a run that fails.
     */
    private int time = 0;
    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.magnetic_stripe_card);

    this.dataList = testItemDao.findDataList();
    if (this.dataList == null) {
      this.dataList = new ArrayList<Parcelable>();
    }
    Bundle extras = getIntent().getExtras();
    // getExtras() is used without a null check, so the starting Intent must carry extras; a
    // missing key gives step 0.
    position = extras.getInt("position", 0);
    //当前进度控件
    progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
    //进度条控件
    testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
    testProBar.setMax(dataList.size());
    //提示信息
    stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
    btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
    btnCnoPass.setOnClickListener(this);
    btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
    btnCpass.setOnClickListener(this);

      // Must exist before readMagneticCardDataTimeing, which posts through it.
      mHandler = new Handler(this);

    setTestRange();

    // The reader is opened before the first poll, which fires two seconds later.
    initMagneticStripeCardSdk();

    readMagneticCardDataTimeing();
  }

    /**
     * Message code that handleMessage answers by restarting polling.
     */
    public static final int MSG_TIMEING = 0;

    private void readMagneticCardDataTimeing() {
        // Removing first keeps at most one pending run even if this is called repeatedly.
        mHandler.removeCallbacks(mReadDataRunnable);
        // 2 * 1000 milliseconds, so the first read happens two seconds after scheduling.
        mHandler.postDelayed(mReadDataRunnable,2 * 1000);
    }

    @Override
    protected void onDestroy() {
        if(mHandler != null) {
            // Ends the polling chain so no run touches the views after the screen is destroyed.
            mHandler.removeCallbacks(mReadDataRunnable);
        }
        super.onDestroy();
    }

    /**
   * 设置测试范围
   */
  private void setTestRange() {
    //当前进度提示
    progressTopTv.setText(new StringBuilder().append(position + 1).append("/").append(dataList.size()).toString());
    //设置进度条
    testProBar.setProgress(position + 1);

    // Throws if position is outside dataList, for example when the list is empty.
    TestItemBean obj = (TestItemBean) dataList.get(position);
    String sb = new StringBuilder()//项目名
        .append(obj.itemName).append(":").append("\n")
        .toString();
    String string = getResources().getString(R.string.magcard_test_warn);
    stapInfoTv.setText(sb + string);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    }
  }

  private void initMagneticStripeCardSdk() {
    try {
      // Any exception is swallowed and leaves the reader null, which the check below and each poll
      // report.
      mMagneticReader = WeiposImpl.as().openMagneticReader();
    } catch (Exception ex) {

    }
    // onCreate already runs on the main thread, so this check runs at once.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mMagneticReader == null) {
          updateLogInfo(getResources().getString(R.string.magcard_sdk_not_init));
        }
      }
    });
  }

  class ReadDataRunnable implements Runnable {

    @Override
    public void run() {
        time++;
      // With no reader this run logs and does not repost, so polling stops here.
      if (mMagneticReader == null) {
        updateLogInfo(getResources().getString(R.string.magcard_initsdk_failed));
      } else {
        try {
          // Inside the try, a throwing read skips the success message but still reaches the
          // reschedule below.
          byte[] cardByte = mMagneticReader.readCard();
          // Null or empty means no card was swiped in this interval, and nothing is logged.
          if (cardByte != null && cardByte.length != 0) {
            updateLogInfo(getResources().getString(R.string.magcard_read_succeed));
          }
        } catch (Exception ex) {
        }
          if(time>Integer.MAX_VALUE) {
              mHandler.removeCallbacks(mReadDataRunnable);
          }else {
              //继续进行检测
              mHandler.postDelayed(mReadDataRunnable,2 * 1000);
          }
      }
    }
  }


  /**
   * Messages accumulate by rereading the view: old text, a newline, the new message, and another
   * newline.
   */
  private void updateLogInfo(String string) {

    String logInfo = stapInfoTv.getText().toString();
    StringBuffer buf = new StringBuffer();
    buf.append(logInfo + "\n");
    buf.append(string + "\n");
    stapInfoTv.setText(buf.toString());
  }

  @Override
  public void onClick(View view) {
    TestItemBean testItem = (TestItemBean) dataList.get(position);
    Intent intent;
    switch (view.getId()) {
      case R.id.btn_test_c_class_no_pass://不通过
        testItem.status = 3;
        testItemDao.updateDataInfo(testItem);

          intent = new Intent(MagneticStripeCardActivity.this, PrintActivity.class);
        intent.putExtra("position", position + 1);
        startActivity(intent);
        finish();
        break;
      case R.id.btn_test_c_class_pass:
        testItem.status = 2;
        testItemDao.updateDataInfo(testItem);

          intent = new Intent(MagneticStripeCardActivity.this, PrintActivity.class);
        intent.putExtra("position", position + 1);
        startActivity(intent);
        finish();
        break;
      default:
        break;
    }
  }

    /**
     * A MSG_TIMEING message restarts polling; returning false lets the Handler's own handleMessage
     * run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TIMEING:
                readMagneticCardDataTimeing();
                break;
        }
        return false;
    }
}
