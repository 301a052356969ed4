package se.jalrizo.mobile.commonlock;

import java.util.Date;

/**
 * One entry of a lock's event log. Event types: 1 lock OK, 2 unlock OK, 3 battery status changed,
 * 4 failed login, 5 RTC not initialised, 6 time set, 7 hardware failure (other 1 = RTC, 2 = CAP),
 * 8 operation failure (other 1 = lock, 2 = unlock).
 */
public class LogEntry {
	private final Date date;
	private final String address;
	private final int eventType;
	private final int other;

	public LogEntry(Date date, String address, int eventType, int other) {
		this.date = date;
		this.address = address;
		this.eventType = eventType;
		this.other = other;
	}

	public Date date() {
		return date;
	}

	public int eventType() {
		return eventType;
	}

	public int other() {
		return other;
	}
}
