/*
 * Shows one manual test item from a shared sequence and records the operator's verdict on it.
 * onCreate reloads the item list from the inherited testItemDao, reads this screen's index from
 * the "position" extra, then fills the counter, progress bar and prompt through setTestRange.
 * Either verdict button writes a status onto the item, saves it through the DAO, and starts
 * GSensorActivity with position + 1.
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

public class OTGActivity extends BaseActivity implements View.OnClickListener {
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

        // A null result becomes an empty list so the size-based setup below still has a list to
        // read; setTestRange still needs position to be a valid index into it.
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }

        // The launching intent must carry extras because getExtras() is dereferenced directly;
        // only a missing "position" key falls back to 0.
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
        // The counter is one-based: position 2 in a list of 10 shows "3/10" and sets the bar,
        // whose maximum is the list size, to 3.
        progressTopTv.setText(String.valueOf(this.position + 1) + "/"
                + String.valueOf(dataList.size()));
        testProBar.setProgress(this.position + 1);
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        String strPrompt = item.itemName + ":\n";
        String strInfo = getResources().getString(R.string.otg_test_warn);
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
        // The item is fetched before the switch, so every click, even one matching no case, needs
        // a valid position.
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        switch (v.getId()) {
        case R.id.btn_test_c_class_no_pass:
            // The no-pass button stores 3 and the pass button stores 2; finish() closes this
            // screen so Back from the next test does not return here.
            item.status = 3;
            testItemDao.updateDataInfo(item);
            Intent intent = new Intent(this, GSensorActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;

        case R.id.btn_test_c_class_pass:
            item.status = 2;
            testItemDao.updateDataInfo(item);
            intent = new Intent(this, GSensorActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }
}
