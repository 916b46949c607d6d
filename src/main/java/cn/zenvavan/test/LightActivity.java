/*
 * Runs the screen-brightness step of the test sequence: the user drags a seek bar and checks that
 * the display follows it. onCreate loads the items and step index, sets up progress and
 * instructions, captures the window's layout parameters, and then showSeekBar seeds the bar from
 * the system brightness setting and attaches the listener. Each user drag writes the new value to
 * the system setting, reads it back, and applies it to this window. Either verdict button saves
 * status 3 or 2 on the current item and moves to DeviceBatteryActivity at position + 1.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

/**
 * 测试屏幕
 */

public class LightActivity extends BaseActivity implements View.OnClickListener {

    private TextView progressTopTv;
    private ProgressBar testProBar;
    private TextView stapInfoTv;
    private Button btnCnoPass;
    private Button btnCpass;

    /**
     * Replaced in onCreate by the stored list, with an empty list as the fallback for a null
     * result.
     */
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    /**
     * Zero-based step index taken from the "position" extra.
     */
    private int position = 0;

    private SeekBar screenLightSbar = null;

    /**
     * Captured once and reused by every drag, so each change goes through the same attributes
     * object before setAttributes.
     */
    private WindowManager.LayoutParams layoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light);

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
        // With max equal to the item count and progress at position + 1, the last step fills the
        // bar.
        testProBar.setMax(dataList.size());
        //提示信息
        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);
        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        screenLightSbar = (SeekBar) findViewById(R.id.btn_test_content_stap_seekbar);
        // The range 0..255 matches the system brightness values accepted below.
        screenLightSbar.setMax(255);

        // Must be set before showSeekBar attaches the listener, since onProgressChanged writes
        // screenBrightness into it.
        layoutParams = getWindow().getAttributes();

        setTestRange();
        showSeekBar();
    }


    private void showSeekBar() {

        // Stays 0 if the setting is missing, because that exception is ignored, so the bar then
        // starts at its left end.
        int brightness = 0;
        ContentResolver cr = getContentResolver();
        try {
            brightness = android.provider.Settings.System.getInt(cr, android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (android.provider.Settings.SettingNotFoundException e) {
        }
        System.out.println("brightness===============>>>" + brightness);
        // Set before the listener is registered, so this initial value is not written back to the
        // system setting.
        screenLightSbar.setProgress(brightness);

        screenLightSbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user change brightness; progress set from code is ignored
                // here.
                if (fromUser) {
                    System.out.println("1111-----------");
                    // Read from the bar again; it holds the same value as the progress argument.
                    Integer tmpInt = seekBar.getProgress();
                    android.provider.Settings.System.putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS,
                            tmpInt);
                    // Reads back with a default of -1, so a value that was not stored falls
                    // outside 0..255 and leaves screenBrightness as it was.
                    tmpInt = android.provider.Settings.System.getInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
                    if (tmpInt >= 0 && tmpInt <= 255) {
                        // Maps the 0..255 setting onto the window's 0.0..1.0 scale, for example
                        // 128 / 255 gives about 0.502.
                        layoutParams.screenBrightness = (float) tmpInt / 255f;
                    }
                    // Runs even when the range check fails, which re-applies the previous
                    // attributes.
                    getWindow().setAttributes(layoutParams);
                }
            }

        });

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

        stapInfoTv.setText(sb + "1、拖动屏幕亮度控制条。\n2、观察屏幕亮度是否跟随变化。\n");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        }
    }


    @Override
    public void onClick(View view) {
        // Fetched before the switch, so any click needs a valid position.
        TestItemBean testItem = (TestItemBean) dataList.get(position);
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_test_c_class_no_pass://不通过
                testItem.status = 3;
                testItemDao.updateDataInfo(testItem);

                // The next step is DeviceBatteryActivity at position + 1; finish() then closes
                // this screen.
                intent = new Intent(LightActivity.this, DeviceBatteryActivity.class);
                intent.putExtra("position", position + 1);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_test_c_class_pass:
                testItem.status = 2;
                testItemDao.updateDataInfo(testItem);

                intent = new Intent(LightActivity.this, DeviceBatteryActivity.class);
                intent.putExtra("position", position + 1);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
