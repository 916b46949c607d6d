package cn.zenvavan.test.comp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads NFC cards for the screen in front: foreground dispatch sends each discovered tag to that
 * screen's onNewIntent, which hands the intent to procNFCIntent. The card id reaches the listener
 * as the text of the tag id in hex. Without an NFC adapter nothing is dispatched.
 */
public class NFCManager {

	private static NFCManager instance;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private NFCListener listener;
	private Tag currentTag;

	public interface NFCListener {
		void onReciveDataOffline(byte[] data);

		void onError(String error);
	}

	public static synchronized NFCManager getInstance() {
		if (instance == null) {
			instance = new NFCManager();
		}
		return instance;
	}

	public void init(Activity activity) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		Intent intent = new Intent(activity, activity.getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
	}

	public void setNFCListener(NFCListener listener) {
		this.listener = listener;
	}

	public void onResume(Activity activity) {
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
		}
	}

	public void onPause(Activity activity) {
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(activity);
		}
	}

	/**
	 * Intents that carry no discovered tag are ignored; a discovered tag that cannot be read throws.
	 */
	public void procNFCIntent(Intent intent) throws IOException {
		String action = intent.getAction();
		if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
				&& !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				&& !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			return;
		}
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			throw new IOException("no tag in " + action);
		}
		currentTag = tag;
		byte[] id = tag.getId();
		if (listener == null) {
			return;
		}
		if (id == null || id.length == 0) {
			listener.onError("card id is empty");
			return;
		}
		StringBuilder cardId = new StringBuilder();
		for (byte b : id) {
			cardId.append(String.format("%02X", b & 0xff));
		}
		listener.onReciveDataOffline(cardId.toString().getBytes(Charset.forName("UTF-8")));
	}

	public void clearNFCParams() {
		currentTag = null;
	}
}
