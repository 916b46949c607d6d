/*
 * Runs the LED step of a factory test sequence. onCreate loads the stored test item list from
 * testItemDao, reads the step index from the "position" extra, shows progress and instructions,
 * and opens an LedLightManager. Each press of the begin button moves the color field from RED to
 * GREEN and then past GREEN, switching the two LED states and relabelling the button. Either
 * verdict button turns both lights off, saves status 3 (fail) or 2 (pass) on the current item, and
 * starts OTGActivity at position + 1 before finishing.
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

import cn.zenvavan.pos.sdk.LedLightManager;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

/**
 * led等灯
 */

public class LedActivity extends BaseActivity implements View.OnClickListener {

  private TextView progressTopTv;
  private ProgressBar testProBar;
  private TextView stapInfoTv;
  private Button btnCnoPass;
  private Button btnCpass;
  private Button btnBegin;

  /**
   * Replaced in onCreate by the stored list, with an empty list as the fallback for a null result,
   * so it is never null after that.
   */
  private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
  /**
   * Zero-based index of this step in dataList, also used for the progress text and the next step's
   * extra.
   */
  private int position = 0;

  private final int RED = 0;
  private final int GREEN = 1;

  /**
   * Cycle state for the begin button: RED (0), then GREEN (1), then 2, which both changeBtnText
   * and setledlightcolor treat as finished.
   */
  private int color = RED;
  /**
   * Instruction text built by setTestRange; setledlightcolor appends to it, so it must exist
   * before the first click.
   */
  private StringBuilder sb;

  private LedLightManager ledManager;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.led);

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
    // Max is the item count and setTestRange sets progress to position + 1, so the last step fills
    // the bar.
    testProBar.setMax(dataList.size());
    //提示信息
    stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
    btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
    btnCnoPass.setOnClickListener(this);
    btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
    btnCpass.setOnClickListener(this);
    btnBegin = (Button) findViewById(R.id.btn_begin);
    btnBegin.setOnClickListener(this);
    
    // setledlightcolor and closeLedAll both check this for null before touching the lights.
    ledManager = WeiposImpl.as().openLedLightManager();

    // setTestRange must run before any click because it creates sb.
    setTestRange();
    changeBtnText();
  }

    /**
     * Labels the button with the next action: color 0 shows the red prompt, 1 the green prompt,
     * any other value the completed text.
     */
    private void changeBtnText() {
        switch (color) {
            case RED:
                btnBegin.setText("LED显示红色");
                break;
            case GREEN:
                btnBegin.setText("LED显示绿色");
                break;

            default:
                btnBegin.setText("LED测试完成");
                break;
        }
    }

    /**
     * 设置测试范围
     */
  private void setTestRange() {
    //当前进度提示
    progressTopTv.setText(new StringBuilder().append(position + 1).append("/").append(dataList.size()).toString());
    //设置进度条
    testProBar.setProgress(position+1);

    // Throws if position is outside dataList, for example when the list came back empty.
    TestItemBean obj = (TestItemBean) dataList.get(position);
    sb = new StringBuilder();
    sb.append(new StringBuilder()//项目名
        .append(obj.itemName).append(":").append("\n")
        .toString());

    sb.append("1、依次按下LED显示颜色。\n");
    sb.append("2、观察LED是否显示对应的红色、绿色。\n");
    stapInfoTv.setText(sb.toString());
  }

  private void setledlightcolor() {
      if(ledManager==null) {
          // Without a manager color never advances, so each press appends this line again.
          sb.append("检测失败，LED驱动SDK初始化失败\n");
          stapInfoTv.setText(sb.toString());
          btnBegin.setText("LED测试完成");
      }else if(color > GREEN) {
          btnBegin.setText("LED测试完成");
          closeLedAll();
       }else {
          switch (color) {
              case RED:
                   // Each case clears one state id before setting the other, so only one of 32 and
                   // 128 is on after the call.
                   ledManager.setLedlightState(32, false);
                   ledManager.setLedlightState(128, true);
                  break;
                  
              case GREEN:
                  ledManager.setLedlightState(128, false);
                  ledManager.setLedlightState(32, true);
                  break;

              default:
                  break;
          }
          // Advancing after the switch keeps it on the color just requested. Example: color 0 sets
          // id 128 on, becomes 1, and the button shows the green prompt.
          color ++;
          changeBtnText();
      }

  }

  /**
   * Called on either verdict so both ids are left off when this screen closes.
   */
  private void closeLedAll() {
     if(ledManager!=null) {
         ledManager.setLedlightState(128, false);
         ledManager.setLedlightState(32, false);
     }
  }

  @Override
  public void onClick(View view) {

    // Fetched before the switch, so every click, including begin, needs a valid position.
    TestItemBean testItem = (TestItemBean) dataList.get(position);
    Intent intent;
    switch (view.getId()) {
      case R.id.btn_test_c_class_no_pass://不通过
          closeLedAll();
        testItem.status = 3;
        testItemDao.updateDataInfo(testItem);

        intent = new Intent(LedActivity.this, OTGActivity.class);
        intent.putExtra("position", position + 1);
        startActivity(intent);
        finish();
        break;
      case R.id.btn_test_c_class_pass:
          closeLedAll();
        testItem.status = 2;
        testItemDao.updateDataInfo(testItem);

        intent = new Intent(LedActivity.this, OTGActivity.class);
        intent.putExtra("position", position + 1);
        startActivity(intent);
        finish();
        break;
      case R.id.btn_begin:
          setledlightcolor();
          break;
      default:
        break;
    }
  }
}
