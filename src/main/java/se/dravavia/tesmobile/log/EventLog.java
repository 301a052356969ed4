/*
 * Keeps a capped, newest-first linked list of timestamped log lines behind a lazily created
 * singleton that holds at most 200 entries. The static add and addError methods reach addLogEntry
 * through getInstance, which also echoes each line to standard output while printLog is set.
 * getLog and getEntryStrings read the list back oldest first.
 */
package se.dravavia.tesmobile.log;

import java.util.Vector;

import se.dravavia.tesmobile.util.CalendarUtil;
import se.dravavia.tesmobile.util.StringUtil;

public class EventLog {

	/**
	 * Oldest entry: where readers start, and the entry that is dropped at the cap.
	 */
	static Entry lastEntry;
	Entry firstEntry;
	static int entryCount;
	int maxEntryCount;

	static boolean extraDebuggingEnabled = false;

	static public void enableExtraDebugging(boolean enable)
	{
		extraDebuggingEnabled = enable;
	}

	static EventLog eventLog = null;

	String LogFile = "logfile_"+CalendarUtil.getDateTimeString()+".txt";
	String LogFile2 = "newlogfile_"+CalendarUtil.getDateTimeString()+".txt";

	public static synchronized EventLog getInstance()
	{
		if (eventLog == null) { eventLog = new EventLog( 200 ); }
		return eventLog;
	}

	static boolean printLog = true;

	static public void addError(String str, Throwable e)
	{
		if (e != null) { e.printStackTrace();}
		getInstance().addLogEntry(str );
		if (printLog) { System.out.println(str); }
	}

	static public void add(String str) {

		getInstance().addLogEntry(str);
	}

	public EventLog(int count) {
		entryCount = 0;
		maxEntryCount = count;
	}
	static final int LOG_SIZE_LIMIT = 20000;

	static boolean mailHasBeenSent = false;

	/**
	 * Exceptions are swallowed, so logging never throws to the caller.
	 */
	public synchronized void addLogEntry(String newEntryStr) {
		try {
			final StringBuffer sb = new StringBuffer(CalendarUtil.getTimeString());

			sb.append(": ");
			sb.append(newEntryStr);

			String entryStr = sb.toString();
			if (printLog) { System.out.println(entryStr); }

			++entryCount;

			if (lastEntry == null) {
				firstEntry = lastEntry = new Entry(null, null, entryStr);

			} else {

				// drop the oldest entry when the log is full
				if (entryCount > maxEntryCount) {
					// The oldest entry is dropped before the new one is inserted, which keeps the
					// size at the cap: the 201st line raises the count to 201, the count falls
					// back to 200, the oldest entry goes, and then the new line is added.
					--entryCount;
					lastEntry.prevEntry.nextEntry = null;
					lastEntry = lastEntry.prevEntry;
				}

				firstEntry = new Entry(firstEntry, null, entryStr);
			}
		}catch(Exception i){}
	}

	public static String getLog() {
		String str = StringUtil.join(getEntryStrings(), "<br/>");
		return str;
	}

	public static Vector<String> getEntryStrings() {
		Vector<String> v = new Vector<String>(entryCount);
		// Follows prevEntry links from oldest to newest, which gives insertion order.
		for (Entry entry = lastEntry; entry != null; entry = entry.prevEntry ){
			v.addElement(entry.str);
		}
		return v;
	}

	@Override
	public synchronized String toString()
	{
		return StringUtil.join(getEntryStrings(), "<br/>");
	}

	class Entry {

		Entry nextEntry;
		Entry prevEntry;
		String str;

		/**
		 * Also points the neighbours' links back at this entry.
		 */
		Entry(Entry nextEntry, Entry prevEntry, String str) {

			this.nextEntry = nextEntry;
			this.prevEntry = prevEntry;
			this.str = str;

			if (nextEntry != null){
				nextEntry.prevEntry = this;
			}

			if (prevEntry != null) {
				prevEntry.nextEntry = this;
			}
		}
	}
}
