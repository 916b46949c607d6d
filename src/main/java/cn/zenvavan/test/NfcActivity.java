/*
 * Runs the NFC step: NFCManager catches tag intents for this screen and reports results through a
 * listener that appends messages to the instruction text. onCreate sets up progress and
 * instructions and initializes the manager; onResume reattaches mNFCListener and resumes the
 * manager, onPause pauses it, and onNewIntent passes each new Intent to procNFCIntent. Either
 * verdict button saves status 3 or 2 and moves to MagneticStripeCardActivity at position + 1.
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

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.comp.NFCManager;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * NFC测试
 */

public class NfcActivity extends BaseActivity implements View.OnClickListener {

  private TextView progressTopTv;
  private ProgressBar testProBar;
  private TextView stapInfoTv;
  private Button btnCnoPass;
  private Button btnCpass;
  private Button btnBegin;

  /**
   * Replaced in onCreate by the stored list, with an empty list as the fallback for a null result.
   */
  private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
  private int position = 0;

  /**
   * Set in onCreate and used by onResume, onPause and onNewIntent, so init must run before those
   * callbacks.
   */
  private NFCManager mNFCManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.nfc);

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
    btnBegin = (Button) findViewById(R.id.btn_begin);
    btnBegin.setOnClickListener(this);
    // Runs before the manager is set up, so the instructions are shown before any NFC message can
    // be appended.
    setTestRange();

    mNFCManager = NFCManager.getInstance();
    mNFCManager.init(this);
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
  protected void onResume() {
    super.onResume();
    // The listener is set on every resume, before the manager's own onResume.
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
      // An IOException here is shown as a read failure followed by its message; other exceptions
      // propagate.
      mNFCManager.procNFCIntent(intent);
    } catch (IOException e) {
      e.printStackTrace();
      updateLogInfo(getResources().getString(R.string.nfc_read_failed) + e.getLocalizedMessage());
    }
    super.onNewIntent(intent);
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
    String string = getResources().getString(R.string.nfc_test_warn);
    stapInfoTv.setText(sb + string);

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    }
  }

  //NFC成功与失败监听
  private NFCManager.NFCListener mNFCListener = new NFCManager.NFCListener() {
    @Override
    public void onReciveDataOffline(byte[] data) {
      if (data != null) {
        try {
          // The bytes are decoded as UTF-8 text for display; the encoding exception path is
          // reported as a read failure.
          String cardId = new String(data, "UTF-8");
          updateLogInfo(
              getResources().getString(R.string.nfc_read_succeed) + cardId);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          updateLogInfo(getResources().getString(R.string.nfc_read_failed));
        }
        // The manager's parameters are cleared only after non-null data, whether decoding worked
        // or not.
        mNFCManager.clearNFCParams();
      } else {
        // Null data counts as a failed read and leaves the manager's parameters as they were.
        updateLogInfo(getResources().getString(R.string.nfc_read_failed));
      }
    }

    @Override
    public void onError(String s) {
      // Appends the manager's error text after the failure prefix.
      updateLogInfo(getResources().getString(R.string.nfc_read_failed) + s);
    }
  };

  @Override
  public void onClick(View view) {
    // Fetched before the switch, so any click, including begin, needs a valid position.
    TestItemBean testItem = (TestItemBean) dataList.get(position);
    Intent toMagCardIntent;
    switch (view.getId()) {
      case R.id.btn_test_c_class_no_pass://不通过
        testItem.status = 3;
        testItemDao.updateDataInfo(testItem);

          // The next step is MagneticStripeCardActivity at position + 1; finish() then closes this
          // screen.
          toMagCardIntent = new Intent(NfcActivity.this, MagneticStripeCardActivity.class);
        toMagCardIntent.putExtra("position", position + 1);
        startActivity(toMagCardIntent);

        finish();
        break;
      case R.id.btn_test_c_class_pass:
        testItem.status = 2;
        testItemDao.updateDataInfo(testItem);

          toMagCardIntent = new Intent(NfcActivity.this, MagneticStripeCardActivity.class);
        toMagCardIntent.putExtra("position", position + 1);
        startActivity(toMagCardIntent);

        finish();
        break;
      default:
        break;
    }
  }

}
