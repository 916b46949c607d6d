/*
 * Runs one manual test item whose prompt is a hard-coded string rather than a string resource, and
 * ends the sequence at TestResultActivity. onCreate reuses the otg layout, reloads the item list
 * through the inherited testItemDao, reads the "position" extra and draws counter, bar and prompt
 * via setTestRange. Either verdict button stores a status, saves the item and calls go2Result.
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
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class RotaryScreenActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private int position = 0;

    private TextView progressTopTv;
    private ProgressBar testProBar;
    private TextView stapInfoTv;
    private Button btnCnoPass;
    private Button btnCpass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otg);

        // A null list is replaced with an empty one so setMax works; setTestRange still needs a
        // valid index.
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }

        // Extras must exist on the launching intent; a missing "position" key gives 0.
        this.position = getIntent().getExtras().getInt("position", 0);

        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
        testProBar.setMax(dataList.size());

        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);
        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        setTestRange();
    }

    private void setTestRange() {
        // One-based counter: position 4 of 8 shows "5/8" with the bar at 5.
        progressTopTv.setText(String.valueOf(this.position + 1) + "/"
                + String.valueOf(dataList.size()));
        testProBar.setProgress(this.position + 1);
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        String strPrompt = item.itemName + ":\n";
        String strInfo = "转屏键功能不明确\n";
        stapInfoTv.setText(strPrompt + strInfo);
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
        // Read before the switch, so any click needs position to be within the list.
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        switch (v.getId()) {
        case R.id.btn_test_c_class_no_pass:
            // No-pass stores 3 and pass stores 2 before leaving for the result screen.
            item.status = 3;
            testItemDao.updateDataInfo(item);
            go2Result();
            break;

        case R.id.btn_test_c_class_pass:
            item.status = 2;
            testItemDao.updateDataInfo(item);
            go2Result();
            break;
        default:
            break;
        }
    }

    /**
     * Opens the result screen without a "position" extra and finishes, so this test leaves the
     * back stack.
     */
    private void go2Result() {
        Intent intent = new Intent(this, TestResultActivity.class);
        startActivity(intent);
        finish();
    }
}
