/*
 * Performs the server step of a lock login. doServerAuthentication sends a temporary-key request
 * built from the lock address, lock date, user name and base64 key code. It then blocks the
 * calling thread until the response callback or failure callback notifies it. The received TBDN
 * hashes the lock's challenge; without one, 16 zero bytes are returned. Dates come from
 * CalendarUtil, and time sync is reported as true.
 */
package se.jalrizo.mobile.lock;

import java.util.Date;

import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.util.Log;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;
import se.dravavia.tesmobile.dm80.TemporaryKeyRequest;
import se.dravavia.tesmobile.util.Base64;
import se.dravavia.tesmobile.util.CalendarUtil;

public class SttLoginHelper implements LoginCommand.LoginHelper {
    private String userName;
	private Dm80ClientsCommunicator dm80;

    public SttLoginHelper(String userName, Dm80ClientsCommunicator dm80){
        this.userName = userName;
        this.dm80 = dm80;
    }

	/**
	 * Holds the pending request so the anonymous callbacks can store the received TBDN on it and
	 * the caller can read it after waking.
	 */
	TemporaryKeyRequest mTemporaryKeyRequest;

	public byte[] doServerAuthentication(Date lockDate, byte[] challengeCode,
			TBDN tbdn) {

		Log.debug("Asking for server authentication.");

		mTemporaryKeyRequest = new TemporaryKeyRequest(createTemporaryKeyRequestKey(tbdn, userName, lockDate)) {
			public void onResponse(Object data) {

				if (data != null) {
					Log.debug("Received temporary lock key.");
					mTemporaryKeyRequest.setRequestedTBDN((TBDN) data);

					Log.debug("TBDN: " + mTemporaryKeyRequest.getRequestedTBDN());

				} else {
					Log.debug("Didn't receive temporary lock key.");
				}
				// Inside the anonymous class, this is the request object itself, the same monitor
				// the caller waits on.
				synchronized (this) {
					notify();
				}
			}

			public void onResponse() {
				onResponse(null);
			}

			public String toString() {
				return "TemporaryKey";
			}

			@Override
			public void onFailureOrTimeout() {
				Log.debug("Didn't receive temporary lock key.");
				synchronized (this) {
					notify();
				}
			}
		};

		// Sent under the request's lock, so that an answer cannot notify before the wait.
		synchronized (mTemporaryKeyRequest) {
			dm80.send(mTemporaryKeyRequest);
			try {
				// The wait has no timeout, so it ends on a notify from either callback or on
				// interruption.
				mTemporaryKeyRequest.wait();
			} catch (InterruptedException e) {
				Log.debug("SttLoginHelper: Interrupted Exception");
				e.printStackTrace();
			}
		}

		// Without a TBDN, from a null response, failure or interruption, the result is 16 zero
		// bytes instead of a hash.
		return mTemporaryKeyRequest.getRequestedTBDN() != null ? mTemporaryKeyRequest.getRequestedTBDN().hash(challengeCode) : new byte[16];
	}

	public Date getDate() {
		return CalendarUtil.getTime();
	}

	public boolean isTimeSynchronizedWithServer() {
		return true;
	}

	/* The key is a string with the format
	 * lockAddress,lockDateTime,userName,base64(lockKeyCode)
	 */
	private String createTemporaryKeyRequestKey(TBDN tbdn, String userName,	Date logDate) {
		StringBuffer sb = new StringBuffer();
		// Colons are removed, so an address "AA:BB" is sent as "AABB".
		sb.append(tbdn.lockAddress().replace(":", ""));
		sb.append(',');
		sb.append(CalendarUtil.getDateTimeString(logDate));
		sb.append(',');
		sb.append(userName);
		sb.append(',');
		sb.append(Base64.encodeBytes(tbdn.lockKeyCode()));
		return sb.toString();
	}



}
