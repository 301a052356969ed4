package se.dravavia.tesmobile.tag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.text.TextUtils;

import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.PersonInfoStorage;

/**
 * Reads the RFID of a scanned NFC tag (the tag id as lower-case hex, the form in which the storage
 * keeps and looks up RFIDs) and finds the service consumer whose RFID it is.
 */
public class Nfc {
	private Activity mActivity;

	public Nfc(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The tag id of an NFC intent as hex, or null when the intent carries no tag id.
	 */
	public static String getRfidAddress(Intent intent) {
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (id == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : id) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The stored consumer with the scanned tag's RFID. When no stored consumer has it, a consumer
	 * with only the RFID set; null when the intent carries no tag id.
	 */
	public ServiceConsumer GetServiceConsumer(Intent intent) {
		String rfid = getRfidAddress(intent);
		if (TextUtils.isEmpty(rfid)) {
			return null;
		}
		ServiceConsumer consumer = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			c = new PersonInfoStorage(mActivity).getPersonInfoCursorByRfid(rfid.toLowerCase(), db);
			consumer = PersonInfoStorage.getPersonInfoFromCursor(c);
		} catch (Exception e) {
			EventLog.addError("Nfc: consumer lookup failed", e);
		} finally {
			if (c != null) {
				c.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		if (consumer == null) {
			consumer = new ServiceConsumer();
			consumer.rfid = rfid;
		}
		return consumer;
	}
}
