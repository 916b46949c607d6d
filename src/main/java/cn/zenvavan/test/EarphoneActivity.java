/*
 * Runs the earphone audio step of the sequential test: it shows the item name, instructions and
 * progress, and Begin plays a bundled raw sound. The music stream is pushed to its maximum on each
 * onResume and restored to the level saved the first time on onPause. The player is built in
 * onResume only when the ringer is in normal mode and released in onDestroy. Pass or no-pass saves
 * a status and opens CameraActivity at the next index.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.vo.TestItemBean;

import java.io.IOException;
import java.util.ArrayList;

public class EarphoneActivity extends BaseActivity implements View.OnClickListener {

	private TextView progressTopTv;
	private ProgressBar testProBar;
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int position = 0;

	private TextView stapInfoTv;
	private Button btnCnoPass;
	private Button btnCpass;

	private int maxVolume;
	private int currVolume;
	private static final long VIBRATE_DURATION = 200L;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	/**
	 * Per-player gain applied to both channels, so the sound plays at one tenth of the music
	 * stream level, which onResume has raised to its maximum.
	 */
	private static final float BEEP_VOLUME = 0.10f;

	private Button btnBegin;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ear_phone);

		dataList = testItemDao.findDataList();
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}

		// A launching intent without extras throws here; without the "position" key the index is
		// 0.
		position = getIntent().getExtras().getInt("position", 0);

		progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
		testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);
		testProBar.setMax(dataList.size());

		stapInfoTv = (TextView) findViewById(R.id.test_content_stap_info);

		btnCnoPass = (Button) findViewById(R.id.btn_test_c_class_no_pass);
		btnCnoPass.setOnClickListener(this);
		btnCpass = (Button) findViewById(R.id.btn_test_c_class_pass);
		btnCpass.setOnClickListener(this);
		findViewById(R.id.btn_begin).setOnClickListener(this);

		setTestRange();

	}

	private void setTestRange() {
		// One-based progress: position 2 of 8 items shows "3/8" and sets the bar to 3.
		progressTopTv.setText((position + 1) + "/" + dataList.size());
		testProBar.setProgress(position + 1);

		TestItemBean bean = (TestItemBean) dataList.get(position);

		String info = bean.itemName + ":\n";
		info += getResources().getString(R.string.earphone_test_warn);

		stapInfoTv.setText(info);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		}
	}

	@Override
	public void onClick(View v) {

		// Taken before the switch, so Begin also fails if position lies outside the list.
		TestItemBean bean = (TestItemBean) dataList.get(position);

		switch (v.getId()) {
		case R.id.btn_test_c_class_no_pass:
			// Saves status 3 (2 on pass) through the DAO, then starts the next step with position
			// + 1 and finishes this screen.
			bean.status = 3;
			testItemDao.updateDataInfo(bean);
			Intent intent = new Intent(EarphoneActivity.this, CameraActivity.class);
			intent.putExtra("position", position + 1);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_test_c_class_pass:
			bean.status = 2;
			testItemDao.updateDataInfo(bean);
			Intent intent1 = new Intent(EarphoneActivity.this, CameraActivity.class);
			intent1.putExtra("position", position + 1);
			startActivity(intent1);
			finish();
			break;
		case R.id.btn_begin:
			testStartMusic();
			break;
		}
	}

	// 播放音乐
	private void testStartMusic() {

		// Plays only if onResume left playBeep true and initBeepSound built a player; otherwise
		// the press does nothing.
		playBeepSoundAndVibrate();

	}

	private void initBeepSound() {
		// Builds the player at most once per activity, since later onResume calls find mediaPlayer
		// non-null; it needs playBeep to be set first.
		if (playBeep && mediaPlayer == null) {
			// Makes the hardware volume keys adjust the music stream while this screen is shown.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.wakawaka);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The descriptor is closed after setDataSource has taken the offset and length of
				// the raw resource.
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed load leaves no player, so Begin stays silent.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds on completion so the next Begin press plays from the start instead of ending
			// at once.
			mediaPlayer.seekTo(0);
		}
	};

	protected void onDestroy() {
		super.onDestroy();
		// Stops and frees the player; nothing else releases it.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}

	protected AudioManager mAudioManager;

	protected void onResume() {
		super.onResume();
		enlargeVolume();

		// Sound is allowed only in normal ringer mode; silent or vibrate leaves playBeep false and
		// no player is created.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
	}

	protected void onPause() {
		super.onPause();
		resumeVolume();
	}

	private void enlargeVolume() {
		// The original level is read only on first use: with music at 5 of 15, every onResume sets
		// 15 and onPause sets 5 back, even if the user changed it while paused.
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		// FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change itself silent and without vibration.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	private void resumeVolume() {
		// Skipped when onResume never ran, since currVolume would not hold a saved level.
		if (mAudioManager != null) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

}
