/*
 * Runs one manual test item in the shared sequence, reusing the otg layout with its own
 * paperkey_test_warn prompt. onCreate reloads the item list through the inherited testItemDao,
 * takes this screen's index from the "position" extra and draws progress and prompt through
 * setTestRange. Either verdict button sets the item's status, saves it through the DAO and starts
 * TrumpetActivity with position + 1, then finishes.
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

public class PaperKeyActivity extends BaseActivity implements View.OnClickListener {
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

        // A null list is swapped for an empty one so setMax below can read its size; the index
        // lookup in setTestRange still requires position < size.
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }

        // Extras must be present on the launching intent, as getExtras() is used without a null
        // check; an absent "position" key yields 0.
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
        // One-based counter: for position 0 in a list of 5 the header reads "1/5" and the bar,
        // capped at 5 by setMax, shows 1.
        progressTopTv.setText(String.valueOf(this.position + 1) + "/"
                + String.valueOf(dataList.size()));
        testProBar.setProgress(this.position + 1);
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        String strPrompt = item.itemName + ":\n";
        String strInfo = getResources().getString(R.string.paperkey_test_warn);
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
        // Looked up before the switch, so any click requires position to index the list.
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        switch (v.getId()) {
        case R.id.btn_test_c_class_no_pass:
            // No-pass writes 3, pass writes 2; both then pass the next index on and finish so this
            // screen leaves the back stack.
            item.status = 3;
            testItemDao.updateDataInfo(item);
            Intent intent = new Intent(this, TrumpetActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;

        case R.id.btn_test_c_class_pass:
            item.status = 2;
            testItemDao.updateDataInfo(item);
            intent = new Intent(this, TrumpetActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }
}
