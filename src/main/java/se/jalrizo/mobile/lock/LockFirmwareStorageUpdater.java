/*
 * Requests the firmware and per-lock firmware signatures this device still lacks by sending list
 * requests through the session's communicator. update() first deletes stored firmware files. It
 * then reads the recommended versions for the two hardware ids and sends one multi-list firmware
 * request. Next it deletes stored signature files and walks every lock row in the database. Each
 * lock whose installed version differs from the "lockHwIdOther" recommendation gets a signature
 * request, unless its signature file is already stored. The database is opened through
 * DatabaseManager and released in a finally block.
 */
package se.jalrizo.mobile.lock;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import se.jalrizo.mobile.commonlock.FirmwareVersion;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.dm80.ListRequest;
import se.dravavia.tesmobile.dm80.MultiListRequest;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.DatabaseManager;
import se.dravavia.tesmobile.storage.LockInfoStorage;

public class LockFirmwareStorageUpdater {
	private Session session;
	private Context mCtx;

	public LockFirmwareStorageUpdater(Session session, Context ctx) {

		this.session = session;
		this.mCtx = ctx;
	}

    public void update(){
        LockFirmwareRecordStoreStorage fwStorage = new LockFirmwareRecordStoreStorage();
		upgradeToFirmwareVersion(fwStorage);
    }


	private ArrayList<String> firmwareNeededList = new ArrayList<>();
	/**
	 * Deletes stored firmware before requesting anything, so only versions the server currently
	 * recommends get downloaded again. If both recommended versions are empty, nothing is sent.
	 */
	private void getRecommendedVersionFromServer(LockFirmwareRecordStoreStorage fwStorage) {
		fwStorage.deleteFirmwareFiles();
		MultiListRequest multiListRequest = new MultiListRequest();
		String aceRecommendedVersion = session.getRecommendedVersion("lockHwIdAce");
		String otherRecommendedVersion = session.getRecommendedVersion("lockHwIdOther");
		addToFirmwareNeededList(aceRecommendedVersion);
		addToFirmwareNeededList(otherRecommendedVersion);

		// Firmware
		for (String version : firmwareNeededList){
			// Asks for "Firmware" records keyed on "FirmwareVersion", one per collected version
			// string.
			ListRequest requset = new ListRequest("Firmware", "FirmwareVersion", version);
			multiListRequest.add(requset);
		}

		if (multiListRequest.getSize() > 0) {
			EventLog.add("Sending firmware request");
			session.getDm80ClientsCommunicator().send(multiListRequest);
		}
	}

	private void addToFirmwareNeededList(String recommendedVersion){
		if (!TextUtils.isEmpty(recommendedVersion)){
			// Stores the parsed version's string form, not the raw server text, so the request key
			// follows FirmwareVersion's formatting.
			FirmwareVersion recommededFirmwareVersion = FirmwareVersion.parseVersion(recommendedVersion);
			firmwareNeededList.add(recommededFirmwareVersion.toString());
		}
	}

	private ArrayList<String> firmwareSignatureNeededList = new ArrayList<>();
	private void upgradeToFirmwareVersion(LockFirmwareRecordStoreStorage fwStorage) {
		getRecommendedVersionFromServer(fwStorage);
		fwStorage.deleteSignatureFiles();
		// Every path through the try, including a caught exception, reaches closeDatabase in the
		// finally block.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		LockInfoStorage lisfull = new LockInfoStorage(mCtx);
		Cursor lockInfoFullCursor = lisfull.getLockInfoAllLocks(db);

		// FirmwareSignatures
		ArrayList<ListRequest> signatureRequests = new ArrayList<ListRequest>();
		// Each lock, whatever its hardware, is compared against this one recommendation.
		FirmwareVersion recommededFrimwareVersion = FirmwareVersion.parseVersion(session.getRecommendedVersion("lockHwIdOther"));
		try {
			EventLog.add("Found " + lockInfoFullCursor.getCount() + " locks");
			if (lockInfoFullCursor.getCount() > 0) {
				lockInfoFullCursor.moveToFirst();
				do {
					String addr = null;
					String installedVersions = null;
					// If a column is missing, the exception is only printed and the field stays
					// null; a null installed version is then treated below as an empty string.
					try {
						addr = lockInfoFullCursor.getString(lockInfoFullCursor.getColumnIndexOrThrow("address"));
						installedVersions = lockInfoFullCursor.getString(lockInfoFullCursor.getColumnIndexOrThrow("installed_version"));
					} catch (Exception e) {
						e.printStackTrace();
					}

					FirmwareVersion installedFirmwareVersion = null;
					if (!TextUtils.isEmpty(installedVersions)) {
						installedFirmwareVersion = FirmwareVersion.parseVersion(installedVersions);
					}

					String recommendedVersion = recommededFrimwareVersion.toString();
					// An empty default means a lock with no recorded version never equals the
					// recommendation, so it is still considered for a signature.
					String installedVersion = "";

					if (installedFirmwareVersion != null) {
						installedVersion = installedFirmwareVersion.toString();
					}

					if (recommendedVersion != null && !recommendedVersion.equals(installedVersion)) {
						if (addr != null) {
							// Colons are stripped, so "AA:BB:CC" becomes "AABBCC", the form used
							// in file checks and request values.
							String deviceAddress = addr.replaceAll("[:]", "");
							// The "version_address" entry is recorded even when the signature file
							// already exists; only the request below depends on that check.
							firmwareSignatureNeededList.add(FirmwareVersion.parse(recommendedVersion) + "_" + deviceAddress);
							if (!fwStorage.checkIfFirmwareSignatureFileExist(deviceAddress, FirmwareVersion.parse(recommendedVersion))) {
								// The value joins address and version with a comma, in the same
								// order as the two key columns.
								signatureRequests.add(new ListRequest("FirmwareSignature", "DeviceAddress,FirmwareVersion", deviceAddress + "," + recommendedVersion));

							}
						} else {
							EventLog.add("Skipping firmwareSignature request for: " + addr + " with version: " + recommendedVersion + ". File already downloaded");
						}
					}// if recommended version
				} while (lockInfoFullCursor.moveToNext());
			}
			if (signatureRequests != null) {
				if (signatureRequests.size() > 0) {
					MultiListRequest multiListRequest = new MultiListRequest();

					for (int m = 0; m < signatureRequests.size(); m++) {
						multiListRequest.add(signatureRequests.get(m));
					}
					EventLog.add("Sending firmwareSignature request");
					session.getDm80ClientsCommunicator().send(multiListRequest);
				}
			}
		} catch (Exception e) {
			// Any exception while reading rows or sending is logged here and does not propagate to
			// update().
			EventLog.add("Signature create error: " +e.toString());
		} finally {
			if (lockInfoFullCursor != null) {
				lockInfoFullCursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}


	public void onSuccessfulUpdate(LockFirmwareStorage fwStorage) {
	}
}
