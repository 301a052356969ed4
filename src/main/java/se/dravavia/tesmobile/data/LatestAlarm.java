/*
 * Plain holder for an alarm's time, personnel, type, reason and actions, and every field starts
 * null.
 */
package se.dravavia.tesmobile.data;

import java.util.Date;
import java.util.Vector;

public class LatestAlarm
{

	public Date dateTime;
	
	public Personnel personnel;
	public String alarmType;
	public Vector<String> actions;
	public String alarmReason;
	
	public LatestAlarm()
	{
	}

}
