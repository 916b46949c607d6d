/*
 * Runs a live microphone-to-speaker loopback test. After the UI is set up, init creates an 8 kHz
 * mono 16-bit AudioRecord and AudioTrack, and two threads start. One thread reads microphone
 * buffers into a deque that keeps at most two entries. The other keeps writing the deque's head to
 * the AudioTrack. The Thread fields also act as run flags: onDestroy stops and releases both audio
 * objects, then interrupts the threads and sets both fields to null. A verdict button stores
 * status 3 or 2 and moves to EarphoneActivity at the next position.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class TrumpetCircuitActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView progressTopTv;
    private TextView stapInfoTv;
    private ProgressBar testProBar;

    private Button btnCnoPass;
    private Button btnCpass;
    private Button btnBegin;

    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();

    private int position = 0;

    protected AudioManager mAudioManager;

    protected int m_in_buf_size; // 录音数据输入缓冲区大小
    private int m_out_buf_size; // 播放数据输出缓冲区大小
    private AudioRecord m_in_rec;
    private AudioTrack m_out_trk;
    private byte[] m_in_bytes; // 录音的数据
    private byte[] m_out_bytes; // 播放的数据
    /**
     * Shared by the two threads; the recording thread trims it so it never holds more than two
     * buffers.
     */
    private LinkedBlockingDeque<byte[]> m_in_q; // 录音数据队列
    /**
     * Both loops check these fields, so setting them to null in onDestroy ends the threads.
     */
    private Thread record;
    private Thread play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trumpet_circule);
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        Bundle bundle = getIntent().getExtras();
        // Falls back to 0 when the extras have no "position" key.
        position = bundle.getInt("position", 0);
        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);

        testProBar.setMax(dataList.size());

        stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

        btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
        btnCnoPass.setOnClickListener(this);

        btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
        btnCpass.setOnClickListener(this);

        setTestRange();

        // Must run before the threads start, because both threads use the recorder, track and
        // queue it creates.
        init();

        record = new Thread(new recordSound());
        play = new Thread(new playRecord());
        record.start();
        play.start();
    }

    private void init() {
        // 8000:8k的采样频率，量化精度为16为的单声道的声音输入。
        m_in_buf_size = AudioRecord.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                m_in_buf_size);
        // One read fills this array, which is sized to the minimum input buffer in bytes.
        m_in_bytes = new byte[m_in_buf_size];
        m_in_q = new LinkedBlockingDeque<byte[]>();

        // 8000:8k的采样频率，量化精度为16为的单声道的声音输出
        m_out_buf_size = AudioTrack.getMinBufferSize(8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size,
                AudioTrack.MODE_STREAM);
        // This array is replaced by queue entries in playRecord, so its size here does not limit
        // what gets played.
        m_out_bytes = new byte[m_out_buf_size];
    }

    private void setTestRange() {

        progressTopTv.setText((new StringBuilder()).append(position + 1)
                .append("/").append(dataList.size()).toString());
        testProBar.setProgress(position + 1);

        TestItemBean item = (TestItemBean) dataList.get(position);
        String headerInfo = "" + item.itemName + ":\n";
        headerInfo += getResources().getString(
                R.string.trumpet_circuit_test_warn);
        stapInfoTv.setText(headerInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        }
    }

    @Override
    protected void onDestroy() {
        // stop can throw when the object was never started or initialized; catching it lets the
        // track and the threads still be released.
        try {
            if (m_in_rec != null) {
                m_in_rec.stop();
                m_in_rec.release();
                m_in_rec = null;
            }
        } catch (Exception e) {
        }
        try {
            if (m_out_trk != null) {
                m_out_trk.stop();
                m_out_trk.release();
                m_out_trk = null;
            }
        } catch (Exception e2) {
        }
        // Interrupting and then clearing the field makes both loop conditions fail on their next
        // check.
        if (record != null) {
            record.interrupt();
            record = null;
        }

        if (play != null) {
            play.interrupt();
            play = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        TestItemBean item = (TestItemBean) dataList.get(position);
        switch (v.getId()) {
            case R.id.btn_test_c_class_no_pass:
                item.status = 3;
                testItemDao.updateDataInfo(item);

                // Either verdict continues to EarphoneActivity with the next position.
                Intent intent3 = new Intent(this, EarphoneActivity.class);
                intent3.putExtra("position", position + 1);
                startActivity(intent3);
                finish();
                break;
            case R.id.btn_test_c_class_pass:
                item.status = 2;
                testItemDao.updateDataInfo(item);

                Intent intent4 = new Intent(this, EarphoneActivity.class);
                intent4.putExtra("position", position + 1);
                startActivity(intent4);
                finish();
                break;
            default:
                break;
        }
    }

    class recordSound implements Runnable {
        @Override
        public void run() {
            // The recorder is held locally, so onDestroy clearing the field cannot null it mid-loop.
            AudioRecord rec = m_in_rec;
            rec.startRecording();
            // The loop ends when onDestroy clears or interrupts the thread or sets m_in_rec to
            // null.
            while (record != null && !record.isInterrupted() && (m_in_rec != null)) {
                // The byte count returned by read is not used, so the whole buffer is queued even
                // after a short read.
                rec.read(m_in_bytes, 0, m_in_buf_size);
                // A copy is queued because m_in_bytes is overwritten by the next read.
                byte[] bytes_pkg = m_in_bytes.clone();

                // Drops the oldest buffer before adding a new one. With two queued, one is removed
                // and the new one is added, so two remain.
                if (m_in_q.size() >= 2) {
                    m_in_q.removeFirst();
                }
                m_in_q.add(bytes_pkg);
            }
        }
    }

    class playRecord implements Runnable {
        @Override
        public void run() {
            // Returns at once if the track is missing or the thread has already been cleared.
            if (m_out_trk == null || play == null) {
                return;
            }
            m_out_trk.play();
            while (play != null && !play.isInterrupted()) {
                try {

                    // getFirst reads the head without removing it, so the same buffer can be
                    // written again until the recorder drops it. On an empty queue it throws
                    // NoSuchElementException, which is printed, and the loop tries again.
                    m_out_bytes = m_in_q.getFirst();
                    byte[] bytes_pkg = m_out_bytes.clone();
                    // In streaming mode write blocks until the data is queued to the track, which
                    // sets the pace of this loop.
                    m_out_trk.write(bytes_pkg, 0, bytes_pkg.length);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
