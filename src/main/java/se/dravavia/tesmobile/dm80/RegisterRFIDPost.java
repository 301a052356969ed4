/*
 * Posts an RFID tag registration that ties a tag to a person GUID and a personnel GUID, with a
 * 10000 timeout, and marks it to be stored. Its comparison text is the full rendered body.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.util.StringUtil;

public class RegisterRFIDPost extends Post
{
	String mRfidTag;
	String mPersonGUID;
	String mPersonnelGUID;
	
	public RegisterRFIDPost(String rfidTag, String personGuid, String personnelGUID) {
		setTimeout(10000);//10 sec
		mRfidTag = rfidTag;
		mPersonGUID = personGuid;
		mPersonnelGUID = personnelGUID;
		mShouldBeStored = true;
	}
	
	@Override
	public String getData() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("<RegisterRFID>");
		// The three elements are written in this fixed order by StringUtil.appendTagToBuffer.
		StringUtil.appendTagToBuffer(buf, "TagID", mRfidTag);
		StringUtil.appendTagToBuffer(buf, "PersonGUID", mPersonGUID);
		StringUtil.appendTagToBuffer(buf, "PersonnelGUID", mPersonnelGUID);
		buf.append("</RegisterRFID>");
		return buf.toString();
	}

	/**
	 * A fixed label replaces the class-name form from OutgoingMessage.
	 */
	@Override
	public String toString() {
		return "RegisterRFID";
	}

	@Override
	public String getDataToCompare()
	{
		return getData();
	}
}
