/*
 * Renders a LockMessage as a LockMessage XML body and marks the post to be stored. Four optional
 * readings are dropped entirely when they hold their marker value: result code, battery code and
 * current draw at -1, and temperature at -100. The comparison text is the full rendered body.
 */
package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.data.LockMessage;
import se.dravavia.tesmobile.util.StringUtil;

public class LockMessagePost extends Post
{
	private static final String LOCK_MESSAGE_TEMPLATE = "<LockMessage><PersonnelID>$PersonnelId</PersonnelID><LockTime>$Time</LockTime><DeviceAddress>$LockAddress</DeviceAddress><Event>$Event</Event><Result>$LockStatus</Result><BatteryStatus>$BatteryStatus</BatteryStatus><ResultCode>$ResultCode</ResultCode><BatteryCode>$BatteryCode</BatteryCode><CurrentDraw>$CurrentDraw</CurrentDraw><Temperature>$Temperature</Temperature><Warning>$Warning</Warning></LockMessage>";
	/**
	 * Public, and changed by getData, which rewrites a battery status of -1 to 0 in this object.
	 */
	public LockMessage lm;
	
	public LockMessagePost(LockMessage lm)
	{
		this.lm = lm;
		mShouldBeStored = true;
	}

	@Override
	public String getData()
	{
		// Placeholders are replaced one after another, and each removal string must match the
		// template text exactly or the placeholder would stay in the output.
		String msg = LOCK_MESSAGE_TEMPLATE;
		msg = StringUtil.replace(msg, "$PersonnelId", lm.personnelId);
		msg = StringUtil.replace(msg, "$Time", lm.time);
		msg = StringUtil.replace(msg, "$LockAddress", lm.lockAddress);
		msg = StringUtil.replace(msg, "$Event", lm.lockEvent + "");
		msg = StringUtil.replace(msg, "$LockStatus", lm.lockStatus + "");
		// A battery status of -1 is sent as 0
		if (lm.batteryStatus == -1)
		{
			// The change is written back into lm, so the LockMessage keeps 0 after the first
			// render.
			lm.batteryStatus = 0;
		}
		msg = StringUtil.replace(msg, "$BatteryStatus", lm.batteryStatus + "");
		
		if (lm.resultCode != -1)
		{
			msg = StringUtil.replace(msg, "$ResultCode", lm.resultCode + "");
		}
		else
		{
			// Removes the whole element, tags included; for example a resultCode of -1 leaves
			// BatteryStatus followed directly by BatteryCode.
			msg = StringUtil.replace(msg, "<ResultCode>$ResultCode</ResultCode>", "");
		}
		
		if (lm.batteryCode != -1)
		{
			msg = StringUtil.replace(msg, "$BatteryCode", lm.batteryCode + "");
		}
		else
		{
			msg = StringUtil.replace(msg, "<BatteryCode>$BatteryCode</BatteryCode>", "");
		}
		
		if (lm.currentDraw != -1)
		{
			msg = StringUtil.replace(msg, "$CurrentDraw", lm.currentDraw + "");
		}
		else
		{
			msg = StringUtil.replace(msg, "<CurrentDraw>$CurrentDraw</CurrentDraw>", "");
		}
		
		// Temperature uses -100 as its missing marker rather than -1, so a reading of -1 is still
		// sent.
		if (lm.temprature != -100)
		{
			msg = StringUtil.replace(msg, "$Temperature", lm.temprature + "");
		}
		else
		{
			msg = StringUtil.replace(msg, "<Temperature>$Temperature</Temperature>", "");
		}
		
		msg = StringUtil.replace(msg, "$Warning", lm.warnings + "");
		return msg;
	}
	
	@Override
	public String getDataToCompare()
	{
		return getData();
	}
}
