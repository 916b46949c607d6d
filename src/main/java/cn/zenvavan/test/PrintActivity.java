/*
 * Runs the printer test item: the operator presses a begin button to print a sample line, watches
 * the outcome, then records pass or no-pass. onCreate loads the shared item list, reads its index
 * from the "position" extra, shows the prompt, and opens a printer through WeiposImpl, registering
 * a listener whose events are appended to the prompt text. updateLogInfo is the single route for
 * status lines; it appends to stapInfoTv and scrolls the ScrollView to the bottom. A verdict saves
 * the item's status and starts PaperKeyActivity with position + 1.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zenvavan.pos.sdk.IPrint;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class PrintActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private int position = 0;

    private TextView progressTopTv;
    private ProgressBar testProBar;
    private TextView stapInfoTv;
    private Button btnCnoPass;
    private Button btnCpass;
    /**
     * Must be assigned before any updateLogInfo call, since that method scrolls it.
     */
    private ScrollView scrollView;
    /**
     * Stays null when opening fails; testPrintStart checks it before printing.
     */
    private Printer printer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print);

        // A null list becomes an empty one so setMax can read its size; setTestRange still needs
        // position to be a valid index.
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }

        // The launching intent must carry extras; an absent "position" key gives 0.
        this.position = getIntent().getExtras().getInt("position", 0);

        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
        testProBar.setMax(dataList.size());
        scrollView = (ScrollView) findViewById(R.id.print_scrollview);

        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);
        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        // The begin button shares this activity's onClick with the two verdict buttons.
        findViewById(R.id.btn_begin).setOnClickListener(this);

        // Runs before the printer is opened so any init message is appended after the prompt
        // rather than overwritten by it.
        setTestRange();

        // Any exception while opening the printer is logged and leaves printer null, which is
        // reported as not initialised.
        try {
            printer = WeiposImpl.as().openPrinter();
            if (printer == null) {
                updateLogInfo(getResources().getString(
                        R.string.print_sdk_not_init));
            } else {
                printer.setOnEventListener(new IPrint.OnEventListener() {

                    @Override
                    public void onEvent(int what, final String info) {
                        // updateLogInfo changes views, and the listener may be called off the main
                        // thread, so each event is posted to the UI thread.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateLogInfo(info);
                            }
                        });
                    }
                });

                Log.e("print test", "print sdk init OK ");
            }
        } catch (Exception e) {
            Log.e("print test", "print sdk init failed", e);
            printer = null;
            updateLogInfo(getResources().getString(R.string.print_sdk_not_init));
        }
    }

    private void setTestRange() {
        progressTopTv.setText(String.valueOf(this.position + 1) + "/"
                + String.valueOf(dataList.size()));
        testProBar.setProgress(this.position + 1);
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        String strPrompt = item.itemName + ":\n";
        String strInfo = getResources().getString(R.string.print_test_warn);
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

    // 打印测试开始
    private void testPrintStart() {
        // The "printing" line is logged before the null check, so a missing printer produces it
        // followed by the not-initialised message.
        updateLogInfo(getResources().getString(R.string.print_now));
        if (printer == null) {
            updateLogInfo(getResources().getString(R.string.print_sdk_not_init));
        } else {
            // 文字打印示例
            String strInfo = getResources()
                    .getString(R.string.print_test_info);
            // Prints the print_test_info string once per press; its outcome is reported only
            // through the listener registered in onCreate.
            printer.printText(strInfo, Printer.FontFamily.SONG, Printer.FontSize.LARGE,
                    Printer.FontStyle.NORMAL, IPrint.Gravity.CENTER);
        }
    }

    private void updateLogInfo(String msg) {
        // Rebuilds the whole text each time: old text "A" and msg "B" give "AB\n", so every
        // message ends its own line.
        String old = stapInfoTv.getText().toString();
        StringBuffer sb = new StringBuffer();
        sb.append(old);
        sb.append(msg + "\n");
        stapInfoTv.setText(sb.toString());
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    public void onClick(View v) {
        // Fetched before the switch, so even the begin button needs a valid position.
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        switch (v.getId()) {
        case R.id.btn_test_c_class_no_pass:
            // No-pass stores 3 and pass stores 2; both save the item and finish so Back does not
            // return to this test.
            item.status = 3;
            testItemDao.updateDataInfo(item);
            Intent intent = new Intent(this, PaperKeyActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;

        case R.id.btn_test_c_class_pass:
            item.status = 2;
            testItemDao.updateDataInfo(item);
            intent = new Intent(this, PaperKeyActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;
        case R.id.btn_begin:
            testPrintStart();
            break;
        default:
            break;
        }
    }
}
