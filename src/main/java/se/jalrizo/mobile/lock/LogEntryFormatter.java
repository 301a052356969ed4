/*
 * Formats a lock log entry as its formatted date-time, a space, and a fixed text for its event
 * type. Types 7 and 8 choose their text from the entry's other() value, and unlisted types get
 * "Unknown log event".
 */
package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.commonlock.LogEntry;
import se.dravavia.tesmobile.util.CalendarUtil;

public class LogEntryFormatter {
	public String format(LogEntry entry) {
		StringBuffer sb = new StringBuffer();
		sb.append(CalendarUtil.getFormattedDateTime(entry.date()));
		sb.append(' ');
		sb.append(eventTypeText(entry));
		return sb.toString();
 	}

	private Object eventTypeText(LogEntry entry) { 
		String s;
		 switch(entry.eventType()) { 
		 	case 1: s = "Lock OK"; break;
		 	case 2: s = "Unlock OK"; break;
		 	case 3: s = "Battery status changed"; break;
		 	case 4: s = "Failed login"; break;
		 	case 5: s = "RTC not initialized"; break;
		 	case 6: s = "Set Date/Time"; break;
			// For example, type 7 with other() equal to 2 gives "CAP failed", and any value
			// besides 1 or 2 gives "HW failed".
			case 7: s = entry.other() == 1? "RTC failed" : entry.other() == 2? "CAP failed" : "HW failed"; break;
			case 8: s = entry.other() == 1? "Lock FAILED" : entry.other() == 2? "Unlock FAILED" : "Operation failed"; break;
			default: s = "Unknown log event"; break;
		 }
		return s;
	}
}
