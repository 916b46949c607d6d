/*
 * Decodes camera preview frames until a requested number of new codes has been read, then finishes
 * with a summary result. onCreate reads the extras and sets the reader's format hints. onResume
 * opens the camera and makes this activity its frame callback, and onPause detaches and releases
 * it. Each frame goes through onPreviewFrame and decode. A read counts only when its text differs
 * from the previous frame's, and lastText becomes null on any frame without a code, so one
 * undecodable frame lets the same code count again.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scans codes with the camera until "scanCount" of them are read, then returns RESULT_OK with a
 * "msg" extra telling the count and the contents. "key_scan_type" 1 reads two-dimensional codes,
 * any other value one-dimensional codes. A code counts once while it stays in view.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {

	private int scanCount;
	private int scanned = 0;
	/**
	 * Text of the previous frame, or null when that frame held no code. Each new read is compared
	 * with it to skip repeats.
	 */
	private String lastText;
	/**
	 * Gets one numbered line per counted read, e.g. "2、ABC\n" for a second read of ABC, and goes
	 * into the "msg" extra.
	 */
	private StringBuilder contents = new StringBuilder();
	private Camera camera;
	private SurfaceView previewView;
	private TextView countTv;
	private TextView contentTv;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		// Without the extra, the first new code ends the scan. Because the check is scanned >=
		// scanCount, zero or a negative value also ends it on the first read.
		scanCount = getIntent().getIntExtra("scanCount", 1);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		countTv = (TextView) findViewById(R.id.mtextview_scan_count);
		contentTv = (TextView) findViewById(R.id.mtextview_qr_content);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (getIntent().getIntExtra("key_scan_type", 1) == 1) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE,
					BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC));
		} else {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.CODE_128,
					BarcodeFormat.CODE_39, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
					BarcodeFormat.UPC_A, BarcodeFormat.ITF));
		}
		reader.setHints(hints);
		showCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() returns null when the device has no back-facing camera. The next call
			// then throws a NullPointerException, which the RuntimeException branch catches,
			// leaving camera null for onPause.
			camera = Camera.open();
			camera.setPreviewDisplay(previewView.getHolder());
			// Frames arrive on the thread that opened the camera, here the main thread, so
			// onPreviewFrame can update views directly.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// No camera could be opened; the screen stays without a preview.
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is removed before stopping and releasing, so no frame reaches
			// onPreviewFrame after release. Nulling the field lets onResume reopen the camera and
			// makes a second onPause do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Preview frames default to NV21, whose first width*height bytes are the luminance plane
		// that decode reads.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		// No code, or the same text as the last frame: nothing is counted, but lastText still
		// follows this frame.
		if (text == null || text.equals(lastText)) {
			lastText = text;
			return;
		}
		lastText = text;
		scanned++;
		contents.append(scanned).append("、").append(text).append("\n");
		beep();
		contentTv.setText(getResources().getString(R.string.camera_scan_content) + text);
		showCount();
		if (scanned >= scanCount) {
			Intent intent = new Intent();
			intent.putExtra("msg", getResources().getString(R.string.camera_scan_times_already) + scanned
					+ "\n" + getResources().getString(R.string.camera_scan_content) + "\n" + contents);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private String decode(byte[] data, int width, int height) {
		// The crop covers the whole frame (left 0, top 0, full width and height) with no
		// horizontal mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	private void showCount() {
		countTv.setText(getResources().getString(R.string.camera_scan_times_already) + scanned + "/"
				+ scanCount);
	}

	private void beep() {
		// Each beep gets its own player, released when playback ends. When create returns null, no
		// sound plays.
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
