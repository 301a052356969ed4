package se.dravavia.tesmobile.dm80;

import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.util.StringUtil;

/**
 * Sent when an alarm event should be registered on the backend 
 * server. Contains alarm code, alarm number and status. 
 */
public class AlarmHandlingPost extends Post {
	private Alarm ai;
	private String status;

	public AlarmHandlingPost(Alarm ah, String status) {
		this.ai = ah;
		this.status = status;
	}

	@Override
	public String getData() {
		StringBuffer buf = new StringBuffer("<AlarmHandling>");
		StringUtil.appendTagToBuffer(buf, "AlarmCode", ai.alarmCode);
		StringUtil.appendTagToBuffer(buf, "AlarmNr", ai.alarmNr);
		StringUtil.appendTagToBuffer(buf, "Status", status);
		// Sender tags are added only for alarms that did not come from a DM80.
		if(!ai.isDm80Alarm()) {
			// Not a DM80 alarm: add the sender info that a DM80 would normally have added.
			StringUtil.appendTagToBuffer(buf, "SenderID", ai.senderId);
			StringUtil.appendTagToBuffer(buf, "SenderIP", ai.senderIpAddress);
			StringUtil.appendTagToBuffer(buf, "SenderPort", ai.senderPort);
		}
		
		buf.append("</AlarmHandling>");
		return buf.toString();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("AlarmHandlingPost");
		sb.append('-');
		// This uses the alarm's own status, not the status given to the constructor.
		sb.append(this.ai.status);
		return sb.toString();
	}
	@Override
	public String getDataToCompare() {
		// Compared data is the full payload, status included.
		return getData();
	}
}
