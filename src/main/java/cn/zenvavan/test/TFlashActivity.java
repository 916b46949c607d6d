/*
 * Memory card test step: shows instructions, then one second later checks the card and copies the
 * system build.prop onto it for the tester to confirm by hand. The check requires external storage
 * to be mounted and a fixed card path to be a readable filesystem. The instruction text lives in
 * the shared sb field, which setTestRange creates and copySytemFile2Sd keeps appending results to,
 * so setTestRange must run first. The pass and fail buttons save the item's status and pass
 * position+1 to GSensorActivity.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 功能说明：T-FLASH卡测试
 */
public class TFlashActivity extends BaseActivity implements View.OnClickListener {
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private TextView progressTopTv;
    private ProgressBar testProBar;
    private int position = 0;
    private TextView stapInfoTv;
    private Button btnCnoPass;
    private Button btnCpass;
    /**
     * Running text of instructions plus results; re-created by setTestRange and appended to by the
     * copy step.
     */
    private StringBuilder sb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_flash);
        dataList = testItemDao.findDataList();
        if(dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        position = getIntent().getExtras().getInt("position", 0);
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
        progressTopTv.setText(new StringBuilder().append(position+1).append("/").append(dataList.size()).toString());
        testProBar.setProgress(position+1);

        TestItemBean item = (TestItemBean) dataList.get(position);
        sb = new StringBuilder();
        sb.append(item.itemName).append(":\n");
        sb.append("1、确保设备已经插入T-FLASH卡\n");
        sb.append("2、等待设备检测结果\n");
        sb.append("3、如果检测到T-FLASH卡并且拷贝文件成功\n");
        sb.append("4、人工确认T-FLASH卡根目录下是否有build.prop文件\n\n\n");
        sb.append("正在检测设备T-FLASH卡...\n");
        stapInfoTv.setText(sb.toString());
        
        // The delay lets the instructions appear before the check. The Handler is created on the
        // main thread in onCreate, so the copy also runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                copySytemFile2Sd();
            }
        }, 1000);
    }
    
    private void copySytemFile2Sd() {
        // First gate: the primary external storage must report mounted, otherwise the step ends
        // with a not-detected message.
        if(!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            sb.append("识别T卡失败，设备没有检测到T卡。");
            stapInfoTv.setText(sb.toString());
            return;
        }
        String sdcard2MemPath = getSDCard2MemoryPath();
        try {
            // StatFs throws when the path can't be statted, and that is taken as no card at the
            // fixed path.
            new StatFs(sdcard2MemPath);
        } catch (Exception e) {
            e.printStackTrace();
            sb.append("识别T卡失败，设备没有检测到T卡。");
            stapInfoTv.setText(sb.toString());
            return;
        }
        if (Environment.getRootDirectory() == null) {
            sb.append("拷贝文件，无法获取system路径");
            stapInfoTv.setText(sb.toString());
        } else {
            FileInputStream fosfrom = null;
            FileOutputStream fosto = null;
            try {
                // The source is build.prop under the system root's canonical path; the target is
                // build.prop directly under the card path.
                File fromFile = new File(new StringBuilder(Environment.getRootDirectory().getCanonicalPath()).append("/build.prop").toString());
                File toFile = new File(new StringBuilder(getSDCard2MemoryPath()).append("/build.prop").toString());
                // A missing, non-regular or unreadable source file each ends the step with its own
                // message and no copy.
                if (!fromFile.exists()) {
                    sb.append("拷贝文件，build.prop文件不存在。");
                    stapInfoTv.setText(sb.toString());
                } else if (!fromFile.isFile()) {
                    sb.append("拷贝文件，build.prop文件不是一个文件。");
                    stapInfoTv.setText(sb.toString());
                } else if (!fromFile.canRead()) {
                    sb.append("拷贝文件，build.prop文件为不可读文件。");
                    stapInfoTv.setText(sb.toString());
                } else {
                    // 目标目录不存在时，拷贝文件之前先创建路径
                    if (!toFile.getParentFile().exists()) {
                        toFile.getParentFile().mkdirs();
                    }
                    // 如果已存在删除已存在的文件
                    if (toFile.exists()) {
                        toFile.delete();
                    }
                    fosfrom = new FileInputStream(fromFile);
                    fosto = new FileOutputStream(toFile);
                    byte bt[] = new byte[1024];
                    int c;
                    // Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes
                    // writes of 1024, 1024 and 452 bytes.
                    while ((c = fosfrom.read(bt)) > 0) {
                        fosto.write(bt, 0, c); // 将内容写到新文件当中
                    }
                    // Streams are closed only after the full copy, and the success lines are
                    // appended after closing.
                    fosfrom.close();
                    fosto.close();
                    sb.append("设备检测到T卡。\n");
                    sb.append("正在拷贝系统文件build.prop到T-FLASH中...\n");
                    sb.append("拷贝文件成功，T-FLASH卡根目录下已经生成build.prop文件。");
                    stapInfoTv.setText(sb.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (fosfrom != null) {
                        fosfrom.close();
                    }
                    if (fosto != null) {
                        fosto.close();
                    }
                } catch (IOException ignored) {
                }
                sb.append("未检测到T-FLASH卡");
                stapInfoTv.setText(sb.toString());
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            
        }
    }
    
    @Override
    public void onClick(View v) {
        // Fail stores status 3 and pass stores status 2; both continue to GSensorActivity with the
        // next index and finish this step.
        TestItemBean item = (TestItemBean) dataList.get(position);
        Intent intent = null;
        
        switch (v.getId()) {
            case R.id.btn_test_c_class_no_pass:
                item.status = 3;
                
                testItemDao.updateDataInfo(item);
                
                intent = new Intent(this, GSensorActivity.class);
                intent.putExtra("position", position+1);
                startActivity(intent);
                finish();
                
                break;
                
            case R.id.btn_test_c_class_pass:
                item.status = 2;
                
                testItemDao.updateDataInfo(item);
                
                intent = new Intent(this, GSensorActivity.class);
                intent.putExtra("position", position+1);
                startActivity(intent);
                finish();
                
                break;
        }
    }
    
    private String getInternalMemoryPath() {
        return Environment.getDataDirectory().getPath();
    }

    private String getExternalMemoryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Fixed card mount path, used both for the StatFs probe and as the copy destination.
     */
    private String getSDCard2MemoryPath() {
        return "/mnt/external_sd";
    }
}
