/*
 * Carries an alarm's code, number and status text as one Serializable message. All three fields
 * are public strings with no checks, so any of them may be null.
 */
package se.dravavia.tesmobile.data;

import java.io.Serializable;

public class AlarmStatusMessage implements Serializable{

	private static final long serialVersionUID = 8965085786090838171L;
	public String alarmCode;
	public String status;
	public String alarmNo;
}
