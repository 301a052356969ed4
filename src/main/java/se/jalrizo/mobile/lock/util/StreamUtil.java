/*
 * Converts between Date and the six bytes described below, using a default-time-zone Calendar both
 * ways, so a round trip keeps whole seconds only.
 */
package se.jalrizo.mobile.lock.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * The lock's 6-byte date, in the phone's local time: year - 2000, month 1-12, day 1-31, hour 0-23,
 * minute, second, one byte each.
 */
public class StreamUtil {

	public static void writeDate(Date date, OutputStream out) throws IOException {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// OutputStream.write keeps the low 8 bits, so years outside 2000-2255 wrap; Calendar
		// months start at 0, hence the +1.
		out.write(c.get(Calendar.YEAR) - 2000);
		out.write(c.get(Calendar.MONTH) + 1);
		out.write(c.get(Calendar.DAY_OF_MONTH));
		out.write(c.get(Calendar.HOUR_OF_DAY));
		out.write(c.get(Calendar.MINUTE));
		out.write(c.get(Calendar.SECOND));
	}

	public static Date readDate(DataInputStream in) throws IOException {
		byte[] b = new byte[6];
		in.readFully(b);
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds; & 0xff reads each byte unsigned, so a year byte of 200
		// gives 2200, not 1944.
		c.clear();
		c.set(2000 + (b[0] & 0xff), (b[1] & 0xff) - 1, b[2] & 0xff, b[3] & 0xff, b[4] & 0xff, b[5] & 0xff);
		return c.getTime();
	}
}
