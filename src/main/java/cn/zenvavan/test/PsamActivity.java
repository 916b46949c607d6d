/*
 * Runs the PSAM test item: after a one-second delay it sends a fixed five-byte command to the PSAM
 * module and shows the returned bytes in hex, so the operator can judge whether a random value
 * came back. onCreate loads the shared item list, reads its index from the "position" extra and
 * opens the PsamManager, and setTestRange builds the prompt and schedules the command. A verdict
 * button saves the item's status and starts EncryptionChipActivity with position + 1.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.pos.sdk.PsamManager;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.service.sam.SamResult;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;

public class PsamActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private int position = 0;

    private TextView progressTopTv;
    private ProgressBar testProBar;
    private TextView stapInfoTv;
    private Button btnCnoPass;
    private Button btnCpass;
    /**
     * Stays null when opening throws; the delayed task then reports a recognition failure instead
     * of sending a command.
     */
    private PsamManager psamManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psam);

        // An empty list replaces a null result so setMax can read its size; the index lookup below
        // still requires a valid position.
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }

        // getExtras() must not be null; a missing "position" key gives 0.
        this.position = getIntent().getExtras().getInt("position", 0);

        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
        testProBar.setMax(dataList.size());

        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);
        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        // 测试获取SAM模块对象
        try {
            // Any exception is swallowed here and leaves psamManager null, which the delayed task
            // in setTestRange handles.
            psamManager = WeiposImpl.as().openPsamManager();
        } catch (Exception e) {
        }

        // Called after psamManager is assigned so the delayed task sees the opened manager or
        // null.
        setTestRange();
    }

    private void setTestRange() {
        progressTopTv.setText(String.valueOf(this.position + 1) + "/"
                + String.valueOf(dataList.size()));
        testProBar.setProgress(this.position + 1);
        final TestItemBean item = (TestItemBean) dataList.get(this.position);

        // Final and shared with the delayed task, which keeps appending to it and re-sets the full
        // text after each step.
        final StringBuilder sb = new StringBuilder();
        sb.append(item.itemName + ":\n");
        sb.append("1、正在获取PSAM卡信息\n");
        sb.append("2、人工观察是否能获取PSAM接口提供的随机数\n\n");
        stapInfoTv.setText(sb.toString());
        // 延迟1秒后识别PSAM卡
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The Handler is created in onCreate's thread, so this runs on the main thread
                // 1000 ms later, including the doCommand call.
                sb.append("正在识别PSAM卡...\n");
                stapInfoTv.setText(sb.toString());

                if (psamManager == null) {
                    sb.append("识别PSAM卡失败。\n");
                    stapInfoTv.setText(sb.toString());
                } else {
                    // Java zero-fills the array, so only indices 1 and 4 carry non-zero values.
                    byte[] commandByte = new byte[5];
                    commandByte[1] = (byte) 0x84;
                    commandByte[4] = 0x04;

                    SamResult samResult = psamManager.doCommand(commandByte);
                    byte[] random = null;
                    if (samResult != null)
                        random = samResult.getData();

                    // A null result, a null data array and an empty array all take the failure
                    // branch.
                    if (random == null || random.length == 0)
                        sb.append("识别PSAM卡失败。\n");
                    else {
                        sb.append("识别PSAM卡成功，获取到PSAM卡随机数："
                                + bytesToHexString(random));
                    }
                    stapInfoTv.setText(sb.toString());
                }
            }
        }, 1000);
    }

    /**
     * Turns each byte into two lowercase hex digits, each preceded by a space. Masking with 0xFF
     * turns byte -13 into 243 rather than a sign-extended negative number, and single digits get a
     * leading zero, so {0x0A, (byte) 0xF3} becomes " 0a f3". Null or empty input returns "".
     */
    public static String bytesToHexString(byte[] src) {
        if (src != null) {
            StringBuffer stringBuilder = new StringBuffer();
            for (int i = 0; i < src.length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() == 1) {
                    hv = '0' + hv;
                }
                stringBuilder.append(' ');
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        } else {
            return "";
        }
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
        TestItemBean item = (TestItemBean) dataList.get(this.position);
        switch (v.getId()) {
        case R.id.btn_test_c_class_no_pass:
            // No-pass stores 3, pass stores 2; each saves the item and finishes this screen.
            item.status = 3;
            testItemDao.updateDataInfo(item);
            Intent intent = new Intent(this, EncryptionChipActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;

        case R.id.btn_test_c_class_pass:
            item.status = 2;
            testItemDao.updateDataInfo(item);
            intent = new Intent(this, EncryptionChipActivity.class);
            intent.putExtra("position", this.position + 1);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }
}
