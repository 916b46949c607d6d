/*
 * Screen color test step: shows the current item's name with a warning, launches the full-screen
 * color cycler, and records the tester's verdict. Items come from testItemDao and are indexed by
 * the "position" extra. The views must be bound in onCreate before setTestRange reads them. The
 * begin button starts ScreenColorChangeActivity with request code 0, and its return reveals the
 * verdict buttons. Either verdict saves the item and hands position+1 to DrawTestActivity before
 * this screen finishes.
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
import cn.zenvavan.test.drawTest.DrawTestActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

/**
 * 功能说明：屏幕测试
 */
public class ScreenColorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Items from testItemDao, swapped for an empty list when the DAO returns null so later size
     * calls have a list to work on.
     */
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private TextView progressTopTv;
    private ProgressBar testProBar;
    /**
     * Zero-based index into dataList; setTestRange and onClick both fetch that item, so it must be
     * in range.
     */
    private int position = 0;
    private TextView stapInfoTv;
    private Button btnCnoPass;
    private Button btnCpass;
    private View bottomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_color);
        
        dataList = testItemDao.findDataList();
        if(dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        position = getIntent().getExtras().getInt("position", 0);
        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
        // The max equals the item count, so the bar reads as the current step out of all steps.
        testProBar.setMax(dataList.size());
        
        bottomView = findViewById(R.id.test_bottom_layout);
        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);
        findViewById(R.id.btn_begin).setOnClickListener(this);
        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);
        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);
        
        setTestRange();
    }
    
    /**
     * Display is one-based: position 2 in a 10-item list shows 3/10 with the bar at 3.
     */
    private void setTestRange() {
        progressTopTv.setText(new StringBuilder().append(position+1).append("/").append(dataList.size()).toString());
        testProBar.setProgress(position+1);

        TestItemBean item = (TestItemBean) dataList.get(position);
        StringBuilder sb = new StringBuilder();
        sb.append(item.itemName).append(":\n");
        String warnText = getResources().getString(R.string.screen_test_warn);
        sb.append(warnText);
        stapInfoTv.setText(sb.toString());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Any return from request 0 shows the verdict bar regardless of result code, and
                // hides begin so the cycle isn't started again from this screen.
                bottomView.setVisibility(View.VISIBLE);
                findViewById(R.id.btn_begin).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        TestItemBean item = (TestItemBean) dataList.get(position);
        Intent intent = null;
        
        switch (v.getId()) {
            case R.id.btn_begin:
                intent = new Intent(this, ScreenColorChangeActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.btn_test_c_class_no_pass:
                // Fail stores status 3 and pass stores status 2; both then save the item and
                // advance with the incremented index.
                item.status = 3;
                
                testItemDao.updateDataInfo(item);
                
                intent = new Intent(this, DrawTestActivity.class);
                intent.putExtra("position", position+1);
                startActivity(intent);
                finish();
                
                break;
            case R.id.btn_test_c_class_pass:
                item.status = 2;
                
                testItemDao.updateDataInfo(item);
                
                intent = new Intent(this, DrawTestActivity.class);
                intent.putExtra("position", position+1);
                startActivity(intent);
                finish();
                
                break;
        }
    }
}
