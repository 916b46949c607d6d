/*
 * Runs the speaker step of the test sequence. The screen shows "n/total" progress and the current
 * item's name with instructions, and plays a bundled raw audio clip when the begin button is
 * pressed. On each resume the music stream is raised to its maximum, playback is turned off unless
 * the ringer is in normal mode, and the MediaPlayer is built once. On pause the volume the stream
 * had before is put back, and on destroy the player is stopped and released. Either verdict button
 * stores status 3 (fail) or 2 (pass) through testItemDao and moves to EarphoneCircuitActivity at
 * the next position.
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

public class TrumpetActivity extends BaseActivity implements View.OnClickListener {

    private TextView progressTopTv;
    private TextView stapInfoTv;
    private ProgressBar testProBar;

    private Button btnCnoPass;
    private Button btnCpass;
    private Button btnBegin;

    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();

    /**
     * Index of the current item in dataList; the next screen receives position + 1.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trumpet);
        dataList = testItemDao.findDataList();
        if (dataList == null) {
            dataList = new ArrayList<Parcelable>();
        }
        Bundle bundle = getIntent().getExtras();
        // Falls back to 0 when the extras have no "position" key.
        position = bundle.getInt("position", 0);
        progressTopTv = (TextView) findViewById(R.id.test_current_progress_tv);
        testProBar = (ProgressBar) findViewById(R.id.test_rate_progressbar);

        // The bar's maximum is the item count and its progress is position + 1, so item index 4 of
        // 10 shows "5/10" and a half-full bar.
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

        progressTopTv.setText((new StringBuilder()).append(position + 1)
                .append("/").append(dataList.size()).toString());
        testProBar.setProgress(position + 1);

        // position must be below dataList.size(), or get throws.
        TestItemBean item = (TestItemBean) dataList.get(position);
        String headerInfo = "" + item.itemName + ":\n";
        headerInfo += getResources().getString(R.string.trumpet_test_warn);
        stapInfoTv.setText(headerInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        }
    }

    private void testStartMusic() {
        playBeepSoundAndVibrate();
    }

    /**
     * MediaPlayer.setVolume takes a 0–1 scale on top of the stream volume, so the clip plays at
     * 10% of the music stream, which onResume has raised to its maximum.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;
    protected AudioManager mAudioManager;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private int maxVolume;
    private int currVolume;

    private void initBeepSound() {
        // Builds the player only once, and only while playBeep is true; with a silent or vibrate
        // ringer no player is created on that resume.
        if (playBeep && mediaPlayer == null) {
            // The hardware volume keys then adjust the music stream that the clip plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            // The raw resource is opened as a file descriptor with an offset and a length, so the
            // player can read the clip from inside the APK.
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.wakawaka);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // After a failure mediaPlayer is null, so pressing begin plays nothing; a later
                // onResume will try to build it again.
                mediaPlayer = null;
            }
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds on completion so the next start() plays the clip from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
    }


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}


	@Override
    protected void onResume() {
        super.onResume();

        // Raises the volume before playback can start; onPause lowers it again.
        enlargeVolume();
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, whether silent or vibrate, turns playback off until
        // the next resume.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }

        // Must run after playBeep is set, because initBeepSound checks it.
        initBeepSound();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumeVolume();
    }

    // 调高音量
    private void enlargeVolume() {
        // The original volume is captured only on the first call. Later resumes reuse it, so the
        // maximum volume this screen set is never saved as the volume to restore.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            maxVolume = mAudioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currVolume = mAudioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // FLAG_REMOVE_SOUND_AND_VIBRATE stops the volume change from playing its own feedback
        // sound or vibration.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    // 降低音量
    private void resumeVolume() {
        // Restores nothing if enlargeVolume never ran, since the saved volume exists only after
        // that.
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    @Override
    public void onClick(View v) {
        // The item is read before the switch, so even the begin button needs a valid position.
        TestItemBean item = (TestItemBean) dataList.get(position);
        switch (v.getId()) {
            case R.id.btn_test_c_class_no_pass:
                // Both verdicts go to the same next screen; only the stored status differs, 3 for
                // fail and 2 for pass.
                item.status = 3;
                testItemDao.updateDataInfo(item);

                Intent intent3 = new Intent(this, EarphoneCircuitActivity.class);
                intent3.putExtra("position", position + 1);
                startActivity(intent3);
                finish();
                break;
            case R.id.btn_test_c_class_pass:
                item.status = 2;
                testItemDao.updateDataInfo(item);

                Intent intent4 = new Intent(this, EarphoneCircuitActivity.class);
                intent4.putExtra("position", position + 1);
                startActivity(intent4);
                finish();
                break;
            case R.id.btn_begin:
                testStartMusic();
                break;

            default:
                break;
        }
    }

}
