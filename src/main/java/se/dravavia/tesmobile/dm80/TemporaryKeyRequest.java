/*
 * A "TemporaryKey" list request for a number, queued at PRIO_TEMP_KEY_REQ priority, carrying a
 * TBDN that callers set and read back.
 */
package se.dravavia.tesmobile.dm80;

import se.jalrizo.mobile.commonlock.TBDN;

public class TemporaryKeyRequest extends ListRequest{

	TBDN requestedTBDN;
	
	public TemporaryKeyRequest(String number) {
		super("TemporaryKey", number, "");
		mPriority = PRIO_TEMP_KEY_REQ;
	}
	
	public TBDN getRequestedTBDN() {
		return requestedTBDN;
	}
	
	public void setRequestedTBDN(TBDN tbdn) {
		requestedTBDN = tbdn;
	}

}
