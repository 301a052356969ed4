/*
 * Holds the fixed status texts for alarms as string constants. Code that reads a status matches
 * against these values, so changing a value changes what gets matched. Blank lines group them into
 * acceptance, progress, unhandled, failure and call or assignment outcomes.
 */
package se.dravavia.tesmobile.data;

public class AlarmStatus {

	public static final String Accepted = "Accepted";
	public static final String Rejected = "Rejected";
	
	public static final String Monitored = "Monitored";
	public static final String CallFinished = "CallFinished";
	public static final String Completed = "Completed";
	
	public static final String Unhandled = "Unhandled";
	
	public static final String CallFailed = "CallFailed";
	
	public static final String CallAnswered = "CallAnswered";
	public static final String Revoked = "Revoked";
	public static final String Assigned = "Assigned";
	
	public static final String IPACSCallFinsihed="IPACSCallFinished";
	
}
