/*
 * Formats and parses dates with the device's default Calendar and time zone, and getTime supplies
 * the current instant to the no-argument variants. The compact forms yyyyMMdd and HHmmss
 * concatenate to a 14-character yyyyMMddHHmmss string. parseDate and paresDateString read that
 * string back after isValidDateString passes it. The display helpers choose between a "yesterday"
 * label, a time of day only, or a day/month form, using isToday and isYesterday.
 */
package se.dravavia.tesmobile.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import se.dravavia.tesmobile.R;

public class CalendarUtil {

	private static final String EMPTY_STRING = "";

	public static void setDiff(Date currentTime) 
	{
	}

	public static Date getAdjustedTime(Date dateTime) 
	{
		// Returns a new Date with the same milliseconds, so the caller can change the result
		// without affecting the argument. A null argument throws NullPointerException.
		return new Date((dateTime.getTime()));
	}

	public static Date getTime() 
	{
		Calendar now = Calendar.getInstance();
		long curTime = now.getTimeInMillis();
		
		
		return new Date(curTime);
	}
	
	public static String getDateString() 
	{
		return getDateString(getTime());
	}

	public static String getDateString(Date date) 
	{
		// A null argument falls back to the current time.
		Date dt = ((date == null) ? getTime() : date);

		Calendar now = Calendar.getInstance();
		now.setTime(dt);

		StringBuffer dateStr = new StringBuffer();

		dateStr.append(String.valueOf(now.get(Calendar.YEAR)));
		// Calendar months count from zero, so March is 2 and the 1 added here writes it as 3.
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.MONTH) + 1), -2, "0"));
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), -2, "0"));

		return dateStr.toString();
	}

	public static String getTimeString() 
	{
		return getTimeString(getTime());
	}
	
	public static String getDateAndTimeString() 
	{
		String str = EMPTY_STRING;
		Date dt = getTime();

		if (dt == null) 
			return EMPTY_STRING;
		
		// Uses the default locale, so the month abbreviation follows the device language. The
		// result ends with a tab.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm");

		str += sdf.format(dt) + "\t";

		return str;
	}
	
	public static String getDateAsString() 
	{
		Date dt = getTime();

		Calendar now = Calendar.getInstance();
		now.setTime(dt);

		StringBuffer dateStr = new StringBuffer();

		dateStr.append(String.valueOf(now.get(Calendar.YEAR)));
		dateStr.append("-");
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.MONTH) + 1), -2, "0"));
		dateStr.append("-");
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), -2, "0"));

		return dateStr.toString();
	}
	
	public static String getHourMinutes() 
	{
		Date dt = getTime();

		Calendar now = Calendar.getInstance();
		now.setTime(dt);

		StringBuffer dateStr = new StringBuffer();

		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.HOUR_OF_DAY) ), -2, "0"));
		dateStr.append(":");
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.MINUTE)), -2, "0"));

		return dateStr.toString();
	}
	
	public static String getTimeString(Date dt) {

		if (dt == null) 
			return EMPTY_STRING;
		
		Calendar now = Calendar.getInstance();
		now.setTime(dt);

		StringBuffer dateStr = new StringBuffer();
		// Writes hours, minutes and seconds with no separators, for example 14:30:15 as 143015.
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.HOUR_OF_DAY)), -2, "0"));
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.MINUTE)), -2, "0"));
		dateStr.append(StringUtil.pad(String.valueOf(now.get(Calendar.SECOND)), -2, "0"));

		return dateStr.toString();
	}

	public static String getDateTimeString() {
		return getDateTimeString(getTime());
	}

	public static String getDateTimeString(Date date) {

		// Date part and time part of the same instant joined together match the 14-character
		// layout that parseDate expects.
		String dateStr = getDateString(date);
		String timeStr = getTimeString(date);

		return dateStr + timeStr;
	}

	public static String getFormattedDate(Date dt, Context context) {
		
		if (dt == null) 
			return EMPTY_STRING;
		
		// Yesterday is checked first and returns a label instead of digits. Without a context, a
		// built-in literal is used in place of the string resource.
		if (isYesterday(dt)) 
			return context == null ? "Ig\u00e5r" : context.getResources().getString(R.string.yesterday);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		StringBuffer sb = new StringBuffer();
		// Pads by hand. For example, 7 March gives "07/03".
		if (day < 10) 
			sb.append('0');
		sb.append(day);
		sb.append('/');
		if (month < 10) 
			sb.append('0');
		sb.append(month);
		return sb.toString();
	}


	public static String getFormattedTime(Date dt) {

		if (dt == null) 
			return EMPTY_STRING;
		
		String str = EMPTY_STRING;
		// Today shows only "HH:mm" in an English locale. Any other day shows "dd/MM HH:mm". Both
		// results end with a tab.
		if (isToday(dt)) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.ENGLISH);
			str += sdf.format(dt) + "\t";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");
			str += sdf.format(dt) + "\t";
		}
		return str;
	}

	public static Date getDateWithoutSeconds() {
	    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy HH:mm");
	    Date today = new Date();
	    Date withoutseconds=null;
	    try{
	      // Formatting and then parsing back drops the seconds and milliseconds. If parsing fails,
	      // the method returns null.
	      withoutseconds = sdf.parse(sdf.format(today));
	    }catch(ParseException e){
	      e.printStackTrace();
	    }
	    return withoutseconds;
	
	}	
	
	public static String getFormatTime(Date dt) {

		if (dt == null) 
			return EMPTY_STRING;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		StringBuffer sb = new StringBuffer();
		if (hour < 10) 
			sb.append('0');

		sb.append(hour);
		sb.append(':');
		if (min < 10) 
			sb.append('0');
		
		sb.append(min);
		
		return sb.toString();
	}

	public static String getFormattedDateTime(Date dt) {
	
		if (dt == null) 
			return EMPTY_STRING;
		
		// The null context makes yesterday use the built-in literal. The time part is then "dd/MM
		// HH:mm" because the date is not today.
		StringBuffer sb = new StringBuffer(getFormattedDate(dt, null));
		sb.append(' ');
		sb.append(getFormattedTime(dt));
		return sb.toString();
	}

	public static Date addDays(Date dt, int days) 
	{
		Date newDate = new Date();
		// The 1000L makes the product long, so large day counts do not overflow int. Each day adds
		// a fixed 86,400,000 ms, so -1 subtracts exactly 24 hours.
		newDate.setTime(dt.getTime() + days * 1000L * 60 * 60 * 24);
		return newDate;
	}
	
	public static Date addSeconds(Date dt, int seconds) 
	{
		Date newDate = new Date();
		// The product is int arithmetic, so seconds must stay within about ±2,147,483 (roughly
		// 24.8 days) to avoid wrapping.
		newDate.setTime(dt.getTime() + (seconds * 1000));
		return newDate;
	}
	
	public static Date parseDate(String dateTime) {

		// Returns null for anything that is not 14 characters long. Non-digit content makes
		// parseInt throw NumberFormatException.
		if (!isValidDateString(dateTime)) 
			return null;
		
		// Fixed offsets. For example, "20240305143015" reads as year 2024, month 03, day 05, hour
		// 14, minute 30, second 15.
		int year = Integer.parseInt(dateTime.substring(0, 4));
		int month = Integer.parseInt(dateTime.substring(4, 6));
		int day = Integer.parseInt(dateTime.substring(6, 8));
		int hours = Integer.parseInt(dateTime.substring(8, 10));
		int minutes = Integer.parseInt(dateTime.substring(10, 12));
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1); 
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, Integer.parseInt(dateTime.substring(12, 14)));
		// Fields not set here come from getInstance. Zeroing the milliseconds makes equal strings
		// give equal Dates.
		cal.set(Calendar.MILLISECOND, 0);
		
		Date date = cal.getTime();
		
		

		return date;
	}

	public static String paresDateString(String dateTime) {

		if (!isValidDateString(dateTime)) 
			return null;
		
		// Seconds are dropped, so "20240305143015" becomes "2024-03-05 14:30".
		String str = dateTime.substring(0, 4) + "-" + dateTime.substring(4, 6) + "-" + dateTime.substring(6, 8)+ " " +
					dateTime.substring(8, 10) + ":" +  dateTime.substring(10, 12);

		return str;
	}

	public static boolean isValidDateString(String dateString) {

		// Only the length is checked, not whether the characters are digits.
		if (dateString == null || dateString.length() != 14) 
			return false;
		
		return true;
	}
	

	public static boolean isToday(Date date) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date);

		Calendar calendar2 = Calendar.getInstance();

		// Compares calendar fields in the default zone, so 23:59 and 00:01 on the next day do not
		// count as the same day.
		boolean isToday = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
							calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
								calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);

		return isToday;
	}

	public static boolean isYesterday(Date date) {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date);

		Calendar calendar2 = Calendar.getInstance();
		// Yesterday is taken as now minus 24 hours, and its calendar date is then compared.
		calendar2.setTime(addDays(getTime(), -1));

		boolean isYesterday = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
								calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
									calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);

		return isYesterday;
	}
	
	public static String getRelativeTime(Date fromdate, String strNow) {

		long then = fromdate.getTime();
		
		Date date = new Date(then);
		StringBuffer dateStr = new StringBuffer();
	
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
	
		Calendar now = Calendar.getInstance();
		// minutes diff
		int minutes = minutesBetween(calendar.getTime(), now.getTime());
		// hours diff
		int hours = minutes / 60;
	
		
		// 0 minutes gives strNow. 45 minutes ago gives "45 min". 3 hours 10 minutes ago today
		// gives "3 h". Earlier days give getFormattedTime with the space replaced by a newline.
		if (minutes == 0) {
			dateStr.append(strNow);
		} else if (minutes < 60) {
			dateStr. append(minutes).append(" min");
		} else if (DateUtils.isToday(then)) {
			dateStr.append(hours).append(" h");
		} else {
			dateStr.append(getFormattedTime(fromdate).replace(" ", "\n"));
		}
		
		
		return dateStr.toString();
	}

	 public static int minutesBetween(Date d1, Date d2) {
	      // Integer division truncates toward zero, so 119,999 ms gives 1. A negative result means
	      // d2 comes before d1.
	      return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60));
	 }
	 
	 public static int hoursBetween(Date d1, Date d2) {
	      // Truncates the same way, so 2 h 59 min gives 2.
	      return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60));
	 }
}
