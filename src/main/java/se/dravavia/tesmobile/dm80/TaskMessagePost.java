/*
 * Turns a TaskMessage into the XML text that is posted, by filling $-prefixed tokens in fixed
 * templates with StringUtil.replace, each call working on the previous result. Alarm messages use
 * one flat template; visit messages use a larger one whose $RegType, $CustomTag and $DateTime
 * depend on the visit status (1 to 4), plus optional lock, battery and note elements. The
 * constructor marks every post for storage and fixes how its client index is chosen. getData gives
 * the full text, while getDataToCompare builds the same text but never replaces $DiffTime, so the
 * queue time is absent from the compare text.
 */
package se.dravavia.tesmobile.dm80;

import android.text.TextUtils;

import se.dravavia.tesmobile.data.AlarmTaskMessage;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.TaskMessage;
import se.dravavia.tesmobile.data.VisitTaskMessage;
import se.dravavia.tesmobile.util.CalendarUtil;
import se.dravavia.tesmobile.util.StringUtil;

public class TaskMessagePost extends Post {
	/**
	 * Alarm layout: RegType and DateTime have no token and are always sent empty.
	 */
	private final static String ALARM_TASK_TEMPLATE =
			"<TaskMessage><PersonKey><AlarmCode>$AlarmCode</AlarmCode></PersonKey><AlarmNr>$AlarmNr</AlarmNr><RegType></RegType><PersonnelID>$PersonnelId</PersonnelID><PersonnelName>$UserName</PersonnelName><AlarmReasonID>$AlarmReasonID</AlarmReasonID><DateTime></DateTime><DiffTime>$DiffTime</DiffTime><PresenceVerificationMethod>$PresenceVerificationMethod</PresenceVerificationMethod></TaskMessage>";
	/**
	 * $CustomTag and $NewCustomTag sit between elements, so each is replaced by whole elements or
	 * by an empty string, never by plain text.
	 */
	private final static String VISIT_TASK_TEMPLATE = "<TaskMessage>"
			+ "<PersonKey><SSN>$SSN</SSN></PersonKey>" + "<VisitID>$VisitID</VisitID>"
			+ "<RegType>$RegType</RegType>" + "<PersonnelID>$PersonnelId</PersonnelID>"
			+ "<PersonnelName>$UserName</PersonnelName>" + "$CustomTag" + "<DateTime>$DateTime</DateTime>"
			+ "<DiffTime>$DiffTime</DiffTime>"
			+ "<PresenceVerificationMethod>$PresenceVerificationMethod</PresenceVerificationMethod>"
			+ "<Locks>$Locks</Locks>" + "$NewCustomTag" + "<TeamID>$TeamID</TeamID>" + "</TaskMessage>";
	/**
	 * Goes into $CustomTag on a status 3 visit when exceptionGuid is set.
	 */
	private final static String VISIT_EXCEPTION_TEMPLATE = "<VisitExceptID>$Guid</VisitExceptID>";
	
	private final static String BT_INFO_TEMPLATE = "<BatteryStatus>$BatteryStatus</BatteryStatus>";
	/**
	 * One Lock element is built per LockInfo and the results are concatenated into $Locks.
	 */
	private final static String LOCK_INFO_TEMPLATE = "<Lock><DeviceAddress>$Address</DeviceAddress><BatteryStatus>$BatteryStatus</BatteryStatus></Lock>";
	/**
	 * One Service element is built per performed service on a status 2 visit; only $ServiceID is
	 * replaced.
	 */
	private final static String SERVICE_TEMPLATE = "<Service><DateTime>$DateTime</DateTime><ServiceID>$ServiceID</ServiceID></Service>";

	/**
	 * The runtime type of this message picks the template in getData and getDataToCompare.
	 */
	public TaskMessage tm;

	/**
	 * Every post is stored; alarm posts set mShouldStoreClientIndex, while any other non-null
	 * message is pinned to the PRIMARY index.
	 */
	public TaskMessagePost(TaskMessage tm) {
		this.tm = tm;
		mShouldBeStored = true;
		if (tm instanceof AlarmTaskMessage)
			mShouldStoreClientIndex = true;
		else if (tm instanceof TaskMessage)
			setClientIndex(Dm80ClientsCommunicator.Dm80Index.PRIMARY);
	}

	@Override
	public String getData() {
		// Stays null, and is returned as null, when tm is neither an alarm nor a visit message,
		// including when tm is null.
		String msg = null;

		if (tm instanceof AlarmTaskMessage) {
			AlarmTaskMessage atm = (AlarmTaskMessage) tm;

			msg = ALARM_TASK_TEMPLATE;
			msg = StringUtil.replace(msg, "$AlarmCode", atm.alarmCode);
			msg = StringUtil.replace(msg, "$AlarmNr", atm.alarmNr);
			msg = StringUtil.replace(msg, "$PersonnelId", atm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", atm.operator);
			msg = StringUtil.replace(msg, "$AlarmReasonID", atm.alarmReasonID);
			// Queue time is written as its decimal string, for example 1500 becomes "1500".
			msg = StringUtil.replace(msg, "$DiffTime", String.valueOf(atm
					.getTimeSpentInQueue()));
			msg = StringUtil.replace(msg, "$PresenceVerificationMethod",
					atm.presenceVerificationMethod);

		} else if (tm instanceof VisitTaskMessage) {
			VisitTaskMessage vtm = (VisitTaskMessage) tm;

			msg = VISIT_TASK_TEMPLATE;
			msg = StringUtil.replace(msg, "$SSN", vtm.ssn);

			msg = StringUtil.replace(msg, "$PersonnelId", vtm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", vtm.operator);
			msg = StringUtil.replace(msg, "$VisitID", vtm.getVisitId());
			msg = StringUtil.replace(msg, "$DiffTime", String.valueOf(vtm
					.getTimeSpentInQueue()));
			msg = StringUtil.replace(msg, "$PresenceVerificationMethod",
					vtm.presenceVerificationMethod);
			msg = StringUtil.replace(msg, "$TeamID", vtm.teamID);
		
			// With no locks the template keeps an empty <Locks></Locks> element.
			String locks = "";
			if(vtm.locks != null && vtm.locks.size() > 0) { 
				for(LockInfo li : vtm.locks) {
					String lock = LOCK_INFO_TEMPLATE;
					// Colons are stripped from the address, so "AA:BB:CC" becomes "AABBCC".
					lock = StringUtil.replace(lock, "$Address", li.address.replaceAll("[:]", ""));
					lock = StringUtil.replace(lock, "$BatteryStatus", li.getBatteryInfo().getBatteryStatus());
					locks = locks + lock;
				}
				msg = StringUtil.replace(msg, "$Locks", locks.toString());
			}
			else
				msg = StringUtil.replace(msg, "$Locks", "");
				
			// The BatteryStatus element is added only when a status is present; otherwise
			// $NewCustomTag disappears.
			if(vtm.btDeviceBatteryStatus != null) {
				String customTag = "<BatteryStatus>$BatteryStatus</BatteryStatus>";
				customTag = StringUtil.replace(customTag, "$BatteryStatus", vtm.btDeviceBatteryStatus);
				msg = StringUtil.replace(msg, "$NewCustomTag", customTag);
			}
			else
				msg = StringUtil.replace(msg, "$NewCustomTag", "");
			
			// A status other than 1 to 4 matches no branch, leaving $RegType, $CustomTag and
			// $DateTime as literal tokens in the text.
			if (vtm.status == 1) {
				msg = StringUtil.replace(msg, "$RegType", "31"); //Visit start 
				msg = StringUtil.replace(msg, "$CustomTag", ""); //No performed services on visit start
			
				// Without a start time the DateTime element is sent empty.
				if (vtm.visitStartTime != null) 
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.visitStartTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
			}

			else if (vtm.status == 2) {
				msg = StringUtil.replace(msg, "$RegType", "36"); //Visit end
				
				// Services are added in list order; an empty list leaves $CustomTag empty.
				StringBuffer reportServicesStr = new StringBuffer();
				for(int i = 0; i < vtm.performedServices.size(); i++) {
					reportServicesStr.append(StringUtil.replace(SERVICE_TEMPLATE, "$ServiceID", vtm.performedServices.get(i)));
				}
				msg = StringUtil.replace(msg, "$CustomTag", reportServicesStr.toString());
				
				if (vtm.visitStopTime != null)
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.visitStopTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
			}
			//Visit interrupt.
			else if (vtm.status == 3) {

				msg = StringUtil.replace(msg, "$RegType", "33");

				// Without an exception GUID nothing is put in $CustomTag.
				if (vtm.exceptionGuid != null) {
					msg = StringUtil.replace(msg, "$CustomTag",
							StringUtil.replace(VISIT_EXCEPTION_TEMPLATE,
									"$Guid", vtm.exceptionGuid));
				} else {
					msg = StringUtil.replace(msg, "$CustomTag", "");
				}
				if (vtm.visitStopTime != null)
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.visitStopTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
				
				// The note is added only when it has text, so a status 3 message may have no Note
				// element.
				if(vtm.noteMessage != null && !TextUtils.isEmpty(vtm.noteMessage)) {
					StringBuilder b = new StringBuilder();
					// & is escaped first so that the & in the &lt; and &gt; added next is not
					// escaped again. For example, "a<b & c" becomes "a&lt;b &amp; c".
					String escapedStr = vtm.noteMessage.replaceAll("[&]", "&amp;").replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;");
					b.append("<Note>").append(escapedStr).append("</Note>");
					StringBuilder str2 = new StringBuilder(msg);
					// Inserting just before the closing tag makes Note the last child, after
					// TeamID.
					int index = str2.indexOf("</TaskMessage>");
					str2.insert(index, b);
					msg = str2.toString();
				}
			}
			else if (vtm.status == 4) {
				msg = StringUtil.replace(msg, "$CustomTag", "");
				msg = StringUtil.replace(msg, "$RegType", "99");
				
				// A status 4 message takes its DateTime from noteTime rather than from a visit
				// time.
				if (vtm.noteTime != null)
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.noteTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
				StringBuilder b = new StringBuilder();
				// Unlike status 3, there is no null or empty check here, so status 4 needs
				// noteMessage set; an empty note gives <Note></Note>.
				String escapedStr = vtm.noteMessage.replaceAll("[&]", "&amp;").replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;");
				b.append("<Note>").append(escapedStr).append("</Note>");
				StringBuilder str2 = new StringBuilder(msg);
				int index = str2.indexOf("</TaskMessage>");
				str2.insert(index, b);
				msg = str2.toString();
				
			}
		}
		return msg;
	}

	/**
	 * Follows getData step for step except that $DiffTime is never replaced, so the literal token
	 * stays in the compare text.
	 */
	@Override
	public String getDataToCompare() {		
		String msg = null;

		if (tm instanceof AlarmTaskMessage) {
			AlarmTaskMessage atm = (AlarmTaskMessage) tm;

			msg = ALARM_TASK_TEMPLATE;
			msg = StringUtil.replace(msg, "$AlarmCode", atm.alarmCode);
			msg = StringUtil.replace(msg, "$AlarmNr", atm.alarmNr);
			msg = StringUtil.replace(msg, "$PersonnelId", atm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", atm.operator);
			msg = StringUtil.replace(msg, "$AlarmReasonID", atm.alarmReasonID);
			// The alarm branch also skips $DiffTime here.
			msg = StringUtil.replace(msg, "$PresenceVerificationMethod",
					atm.presenceVerificationMethod);
		} else if (tm instanceof VisitTaskMessage) {
			VisitTaskMessage vtm = (VisitTaskMessage) tm;

			msg = VISIT_TASK_TEMPLATE;
			msg = StringUtil.replace(msg, "$SSN", vtm.ssn);

			msg = StringUtil.replace(msg, "$PersonnelId", vtm.personnelId);
			msg = StringUtil.replace(msg, "$UserName", vtm.operator);
			msg = StringUtil.replace(msg, "$VisitID", vtm.getVisitId());
			// The visit branch likewise leaves $DiffTime untouched, while every other token is
			// filled as in getData.
			msg = StringUtil.replace(msg, "$PresenceVerificationMethod",
					vtm.presenceVerificationMethod);
			msg = StringUtil.replace(msg, "$TeamID", vtm.teamID);
		
			String locks = "";
			if(vtm.locks != null && vtm.locks.size() > 0) { 
				for(LockInfo li : vtm.locks) {
					String lock = LOCK_INFO_TEMPLATE;
					lock = StringUtil.replace(lock, "$Address", li.address.replaceAll("[:]", ""));
					lock = StringUtil.replace(lock, "$BatteryStatus", li.getBatteryInfo().getBatteryStatus());
					locks = locks + lock;
				}
				msg = StringUtil.replace(msg, "$Locks", locks.toString());
			}
			else
				msg = StringUtil.replace(msg, "$Locks", "");
				
			if(vtm.btDeviceBatteryStatus != null) {
				String customTag = "<BatteryStatus>$BatteryStatus</BatteryStatus>";
				customTag = StringUtil.replace(customTag, "$BatteryStatus", vtm.btDeviceBatteryStatus);
				msg = StringUtil.replace(msg, "$NewCustomTag", customTag);
			}
			else
				msg = StringUtil.replace(msg, "$NewCustomTag", "");
			
			if (vtm.status == 1) {
				msg = StringUtil.replace(msg, "$RegType", "31"); //Visit start 
				msg = StringUtil.replace(msg, "$CustomTag", ""); //No performed services on visit start
			
				if (vtm.visitStartTime != null) 
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.visitStartTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
			}

			else if (vtm.status == 2) {
				msg = StringUtil.replace(msg, "$RegType", "36"); //Visit end
				
				StringBuffer reportServicesStr = new StringBuffer();
				for(int i = 0; i < vtm.performedServices.size(); i++) {
					reportServicesStr.append(StringUtil.replace(SERVICE_TEMPLATE, "$ServiceID", vtm.performedServices.get(i)));
				}
				msg = StringUtil.replace(msg, "$CustomTag", reportServicesStr.toString());
				
				if (vtm.visitStopTime != null)
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.visitStopTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
			}
			//Visit interrupt.
			else if (vtm.status == 3) {

				msg = StringUtil.replace(msg, "$RegType", "33");

				if (vtm.exceptionGuid != null) {
					msg = StringUtil.replace(msg, "$CustomTag",
							StringUtil.replace(VISIT_EXCEPTION_TEMPLATE,
									"$Guid", vtm.exceptionGuid));
				} else {
					msg = StringUtil.replace(msg, "$CustomTag", "");
				}
				if (vtm.visitStopTime != null)
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.visitStopTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
				
				if(vtm.noteMessage != null && !TextUtils.isEmpty(vtm.noteMessage)) {
					StringBuilder b = new StringBuilder();
					// Escapes & before < and > for the same reason as in getData.
					String escapedStr = vtm.noteMessage.replaceAll("[&]", "&amp;").replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;");
					b.append("<Note>").append(escapedStr).append("</Note>");
					StringBuilder str2 = new StringBuilder(msg);
					int index = str2.indexOf("</TaskMessage>");
					str2.insert(index, b);
					msg = str2.toString();
				}
			}
			else if (vtm.status == 4) {
				msg = StringUtil.replace(msg, "$CustomTag", "");
				msg = StringUtil.replace(msg, "$RegType", "99");
				
				if (vtm.noteTime != null)
					msg = StringUtil.replace(msg, "$DateTime", CalendarUtil
							.getDateTimeString(vtm.noteTime));
				else
					msg = StringUtil.replace(msg, "$DateTime", "");
				StringBuilder b = new StringBuilder();
				String escapedStr = vtm.noteMessage.replaceAll("[&]", "&amp;").replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;");
				b.append("<Note>").append(escapedStr).append("</Note>");
				StringBuilder str2 = new StringBuilder(msg);
				int index = str2.indexOf("</TaskMessage>");
				str2.insert(index, b);
				msg = str2.toString();
				
			}
		}
		return msg;
	}
}
