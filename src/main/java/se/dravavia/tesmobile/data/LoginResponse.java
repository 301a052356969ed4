/*
 * Represents the result of a login: a status text compared against the constants here, plus the
 * settings that come with it (timeouts, retry count, beep counts, feature flags, departments and a
 * required app version). The constructor gives a default to every field except application,
 * personnelId and status, so any field not filled later keeps that default.
 */
package se.dravavia.tesmobile.data;

import java.util.Vector;

public class LoginResponse
{
	public static final String	Accepted						= "Accepted";
	public static final String	BadCredentials					= "BadCredentials";
	public static final String	BadPhoneNumber					= "BadPhoneNumber";
	public static final String	BadProtocolVersion				= "BadProtocolVersion";
	public static final String	BadSocketConnection				= "BadSocketConnection";

	public String				application;

	public boolean				alarmRejectButtonEnabled;

	public int					accessRights;

	public int					keepAliveTimeout;

	public int					keyLockTimeout;

	public int					monitorReminderTimeout;

	public String				personnelId;

	/**
	 * The constructor does not set this, so it is null until assigned; readers compare it with the
	 * constants above.
	 */
	public String				status;

	public int					requestTimeout;

	public boolean				changeAlarmSignal;

	public int					timeToStoreFinishedVisits;

	public int					incomingCallTimeout;

	public int					requestMaxRetryCount;

	public int					NumberOfBeepVoiceAlarm;

	public boolean				expectedEndTime;

	public boolean				callFinishedConfirmationEnabled;

	public boolean				isLockSupportEnabled;

	public boolean				enableConnectionAlert;

	public boolean				pinCodeEnabled;

	public boolean				enableLogMail;

	public int					NumberOfBeepTechnicalAlarm;

	public boolean				lockMessageEnabled;

	public boolean				autoRestartEnabled;

	public boolean				showAddressInMap;

	public boolean				enableAlarmRFID;

	public int					useNotesMode;

	public int					visitStartClickMode;

	public boolean				enableExceptionNotes;

	public Vector<Department>	departments;

	public String				requiredAppVersion;

	public String				requiredAppUrl;
	
	public boolean				enableSharedVisit;

	/**
	 * Most flags default to off, but autoRestartEnabled and alarmRejectButtonEnabled default to
	 * on, and visitStartClickMode and useNotesMode default to 1. departments, requiredAppVersion
	 * and requiredAppUrl default to null, so readers must null-check them.
	 */
	public LoginResponse()
	{
		keyLockTimeout = 30;
		requestTimeout = 10;
		requestMaxRetryCount = 3;
		timeToStoreFinishedVisits = 90000;
		callFinishedConfirmationEnabled = false;
		autoRestartEnabled = true;
		incomingCallTimeout = 40;
		monitorReminderTimeout = 30;
		keepAliveTimeout = 80;
		NumberOfBeepVoiceAlarm = 10;
		NumberOfBeepTechnicalAlarm = 1;
		isLockSupportEnabled = false;
		alarmRejectButtonEnabled = true;
		lockMessageEnabled = false;
		expectedEndTime = false;
		enableConnectionAlert = false;
		pinCodeEnabled = false;
		enableLogMail = false;
		changeAlarmSignal = false;
		visitStartClickMode = 1;
		showAddressInMap = false;
		enableAlarmRFID = false;
		useNotesMode = 1;
		enableExceptionNotes = false;
		enableSharedVisit = false;
		departments = null;
		accessRights = 0;
		requiredAppVersion = null;
		requiredAppUrl = null;
	}
}
