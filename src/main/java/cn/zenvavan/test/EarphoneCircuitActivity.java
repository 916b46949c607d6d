/*
 * Loops microphone sound straight back to the speaker so the operator can hear whether the
 * earphone circuit carries audio, then stores a pass or fail for the current test item and moves
 * on. onCreate loads the item list, shows the step header and builds the recorder and player in
 * init. It then starts two threads that share a deque: one fills it with 8000 Hz mono 16-bit PCM
 * chunks, and the other feeds those chunks to the output track. onDestroy releases both audio
 * objects and stops the threads.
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

public class EarphoneCircuitActivity extends BaseActivity implements View.OnClickListener{
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private TextView progressTopTv;
	private ProgressBar testProBar;
	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;
	private int position = 0;
	
	private AudioRecord m_in_rec;
	private AudioTrack m_out_trk;
	protected AudioManager mAudioManager;
	protected int m_in_buf_size;
	private int m_out_buf_size;
	private byte[] m_in_bytes;
	private byte[] m_out_bytes;
	private LinkedBlockingDeque<byte[]> m_in_q;
	
	private Thread record;
	private Thread play;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ear_phone_circule);
		
		dataList = testItemDao.findDataList();
		if(dataList == null){
			dataList = new ArrayList<Parcelable>();
		}
		
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position", 0);
		
		progressTopTv = (TextView)findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar)findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());
		stapInfoTv = (TextView)findViewById(R.id.test_content_stap_info);
		btnCnoPass = (Button)findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button)findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);
		
	    setTestRange();
		
		// init must come before the threads start, because each runnable returns at once if its
		// audio object is still null.
		init();
		record = new Thread(new recordSound());
		play = new Thread(new playRecord());
		record.start();
		play.start();
	}

	private void init() {
		// The platform reports the minimum capture buffer for this format, and every read fills
		// exactly that many bytes; for example, a 640-byte result holds 320 samples, or 40 ms at
		// 8000 Hz.
		m_in_buf_size = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
		m_in_bytes = new byte[m_in_buf_size];
		m_in_q = new LinkedBlockingDeque<byte[]>();

		m_out_buf_size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size,
				AudioTrack.MODE_STREAM);
		m_out_bytes = new byte[m_out_buf_size];
	}

	class recordSound implements Runnable {
		@Override
		public void run() {
			if (m_in_rec == null || record == null) {
				return;
			}
			m_in_rec.startRecording();
			while (record != null && !record.isInterrupted()) {
				AudioRecord rec = m_in_rec;
				if (rec == null) {
					return;
				}
				rec.read(m_in_bytes, 0, m_in_buf_size);
				byte[] bytes_pkg = m_in_bytes.clone();
				// keep only the latest two buffers queued
				if (m_in_q.size() >= 2) {
					// Suppose chunks A, B and C arrive in turn: adding C first drops A, leaving B
					// then C, so playback never falls further behind than the two newest chunks.
					m_in_q.removeFirst();
				}
				m_in_q.add(bytes_pkg);
			}

		}
	}

	class playRecord implements Runnable {
		@Override
		public void run() {
			if (m_out_trk == null || play == null) {
				return;
			}
			m_out_trk.play();
			while (play != null && !play.isInterrupted()) {
				try {
					// getFirst reads the oldest chunk without removing it, so the queue advances
					// only when the recorder drops its head. On an empty queue it throws
					// NoSuchElementException, which the catch prints before the loop tries again.
					m_out_bytes = m_in_q.getFirst();
					byte[] bytes_pkg = m_out_bytes.clone();
					// Writes the whole captured chunk, sized by the input buffer rather than
					// m_out_buf_size; in stream mode this waits while the track's buffer is full.
					m_out_trk.write(bytes_pkg, 0,
							bytes_pkg.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Each audio object is released in its own try, so an exception from the recorder does not
		// skip releasing the track; both are released before the threads are interrupted.
		try {
			if (m_in_rec != null) {
				m_in_rec.stop();
				m_in_rec.release();
				m_in_rec=null;
			}
		} catch (Exception e) {
		}

		try {
			if (m_out_trk != null) {
				m_out_trk.stop();
				m_out_trk.release();
				m_out_trk=null;
			}
		} catch (Exception e) {
		}

		if (record != null) {
			record.interrupt();
			record=null;
		}

		if (play != null) {
			play.interrupt();
			play=null;
		}
		super.onDestroy();
	}

	private void setTestRange() {
		// Progress is shown one-based: position 0 in a list of 12 gives "1/12" and a bar at 1 of
		// 12.
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress((position + 1));
		TestItemBean item = (TestItemBean)dataList.get(position);
		
		String stepInfo = item.itemName + ":\n";
		String initInfo = getResources().getString(R.string.earphone_circuit_test_warn);
		stapInfoTv.setText(stepInfo + initInfo);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		
		}
	}

	@Override
	public void onClick(View v) {
		 // No-pass writes status 3 and pass writes 2. Either way the item is saved and
		 // EarphoneActivity opens at position + 1; finishing this screen then runs onDestroy,
		 // which frees the audio.
		 TestItemBean item = (TestItemBean)dataList.get(position);
		switch (v.getId()) {
		case R.id.btn_test_c_class_no_pass:
		{
			item.status = 3;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, EarphoneActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		case R.id.btn_test_c_class_pass:
		{
			item.status = 2;
			testItemDao.updateDataInfo(item);
			Intent intent = new Intent(this, EarphoneActivity.class);
			intent.putExtra("position", position + 1);
			this.startActivity(intent);
			finish();
		}
			break;
		}
	}
	
}
