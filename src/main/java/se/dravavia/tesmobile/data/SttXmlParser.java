/*
 * Turns gzip-compressed UTF-8 XML messages from the server into the app's model objects: alarms,
 * alarm status updates, login settings, user lists and data responses carrying service lists,
 * teams, schedules, notes, locks and person records. parseData expects the reader to be on the
 * root start tag already and chooses a parser by that tag's name. Every parseX method then
 * requires its own start tag, loops over child start tags choosing a branch by name, skips unknown
 * children, and requires its own end tag. Each method therefore leaves the reader on its closing
 * tag, which the caller's loop relies on. Some branches also write to storage or the session while
 * parsing: service lists, person info lists, lock info lists, personnel schedules and recommended
 * lock versions.
 */
package se.dravavia.tesmobile.data;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import se.jalrizo.mobile.commonlock.TBDN;
import se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage;
import se.jalrizo.mobile.lock.LockFirmwareSignatureXmlParser;
import se.jalrizo.mobile.lock.LockFirmwareXmlParser;
import se.dravavia.tesmobile.ApplicationState;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.Session;
import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.LockInfoStorage;
import se.dravavia.tesmobile.storage.PersonInfoStorage;
import se.dravavia.tesmobile.storage.ServiceInfoStorage;
import se.dravavia.tesmobile.storage.VisitStorage;
import se.dravavia.tesmobile.util.Base64;
import se.dravavia.tesmobile.util.CalendarUtil;
import se.dravavia.tesmobile.util.XmlReader;
import se.dravavia.tesmobile.visit.Visit;

/**
 * All parse methods share the single reader position held by the XmlReader base, so they must be
 * called in document order; nothing is buffered or rewound.
 */
public class SttXmlParser extends XmlReader {

	private final static String ACTION_LIST_TAG = "ActionList";
	private final static String INSTALLED_TAG = "Installed";
	private final static String ACTION_TAG = "Action";
	private final static String COWORKER_TAG = "CoWorker";
	private final static String CITY_TAG = "City";
	private final static String MESSAGE_ID_TAG = "MessageID";
	private final static String SERVICE_LIST_TAG = "ServiceList";
	private final static String FIRMWARE = "Firmware";
	private final static String FIRMWARESIGNATURE = "FirmwareSignature";
	/**
	 * Holds the same text as LOCK_FIRMWARE_VERSION_TAG; which meaning applies depends only on the
	 * enclosing element being parsed.
	 */
	private final static String FIRMWARE_VERSION_TAG = "FirmwareVersion";
	private final static String SERVICE_TAG = "Service";
	/**
	 * Public so that other classes can match the same element name.
	 */
	public final static String STATUS_TAG = "Status";
	private final static String ERROR_TAG = "Error";
	/**
	 * Same text as LOCK_TBDN_ADDRESS_TAG; PersonInfo and TBDN parsing each compare against their
	 * own constant.
	 */
	private final static String ADDRESS_TAG = "Address";
	private final static String ALARM_MESSAGE_TAG = "AlarmMessage";
	private final static String KEEP_ALIVE_TIMEOUT_TAG = "KeepAliveTimeout";
	private final static String KEEP_ALIVE_TAG = "KeepAlive";
	private final static String KEYLOCK_TIMEOUT_TAG = "KeyLockTimeout";
	public final static String PERSONNEL_ID_TAG = "PersonnelID";
	private final static String PERSONNEL_TAG = "Personnel";
	private final static String PERSONNEL_SCHEDULE_TAG = "PersonnelSchedule";
	private final static String PERSONNEL_ACTIVITY = "PersonnelActivity";
	private final static String START_DATE_TIME_TAG = "StartDateTime";
	private final static String ACTIVITY_NAME = "ActivityName";
	private final static String PERSONAL_ACTIVITY_ID = "ActivityID";
	private final static String PERSONAL_INSTANCE_ID = "InstanceID";
	private final static String MOBILE_PHONE_TAG = "MobilPhone";
	private final static String PHONE_NO_TAG = "PhoneNo";
	private final static String ALARM_NR_TAG = "AlarmNr";
	private final static String ALARM_CODE_TAG = "AlarmCode";
	private final static String ALARM_TYPE_DESCRIPTION_TAG = "AlarmTypeDescription";
	private final static String ALARM_MESSAGE = "Message";
	private final static String DESCRIPTION_TAG = "Description";
	private final static String ALARM_STATUS_TAG = "AlarmStatus";
	/**
	 * Same text as NUMBER_TAG; only NUMBER_TAG is compared against in the parsers shown.
	 */
	private final static String PERSONNEL_PHONE_TAG = "Phone";
	private final static String ROUTE_DESCRIPTION_TAG = "RouteDescription";
	private final static String VISIT_EXPECTED_END_TIME = "VisitExpectedEndTime";
	private final static String LOCK_INFO_TAG = "LockInfo";
	private final static String LOCK_INFO_LIST_TAG = "LockInfoList";
	private final static String LOCK_DEVICE_NAME_TAG = "DeviceName";
	private final static String LOCK_DEVICE_ADDRESS_TAG = "DeviceAddress";
	private final static String LOCK_DEVICE_TYPE_TAG = "DeviceType";
	private final static String LOCK_FIRMWARE_VERSION_TAG = "FirmwareVersion";
	private final static String LOCK_TBDN_TAG = "TBDN";
	private final static String LOCK_TBDN_K_TAG = "TBDNK";
	private final static String LOCK_TBDN_VALIDFROM_TAG = "ValidFrom";
	private final static String LOCK_TBDN_VALIDUNTIL_TAG = "ValidUntil";
	private final static String LOCK_TBDN_ADDRESS_TAG = "Address";
	/**
	 * Same text as PERSON_KEY_TAG; parsePersonKey requires this constant, while parsePersonInfo
	 * matches on PERSON_KEY_TAG.
	 */
	private final static String LOCK_PERSON_KEY_TAG = "PersonKey";
	private final static String LOCKS_TAG = "Locks";
	private final static String PERSON_KEY_TAG = "PersonKey";
	private final static String PERSON_INFO_TAG = "PersonInfo";
	private final static String PERSON_INFO_LIST_TAG = "PersonInfoList";
	private final static String HAS_PHONIRO_LOCK_TAG = "HasPhoniroLock";
	private final static String SCHEDULE_VISIT_TAG = "ScheduleVisit";
	private final static String CUSTOMER_NOTE_LIST = "CustomerNoteList";
	private final static String NOTE_TAG = "Note";
	private final static String TEAM_LIST_TAG = "TeamList";
	private final static String TEAM_TAG = "Team";
	private final static String TEAM_ID_TAG = "TeamID";
	private final static String TESLIST_TAG = "TESList";
	private final static String VALUE_TAG = "Value";
	private final static String NEXT_PLANNED_VISIT_TAG = "NextPlannedVisit";
	private final static String TIME_TAG = "Time";
	private final static String VISIT_NAME_TAG = "VisitName";
	private final static String ITEM_TAG = "Item";
	private final static String TEXT_TAG = "Text";
	private final static String DATE_TIME_TAG = "DateTime";
	private final static String USER_INFORMATION_LIST_TAG = "UserInformationList";
	private final static String USER_INFORMATION_TAG = "UserInformation";
	private final static String USER_NAME_TAG = "UserName";
	private final static String MELOGIN_RESPONSE_TAG = "MELoginResponse";
	private final static String PROTOCOL_VERSION_TAG = "ProtocolVersion";
	private final static String APPLICATION_TAG = "Application";
	private final static String SERVICE_NAME_TAG = "ServiceName";
	private final static String SERVICE_ID_TAG = "ServiceID";
	private final static String FIRST_NAME_TAG = "FirstName";
	private final static String LAST_NAME_TAG = "LastName";
	private final static String ZIP_CODE_TAG = "ZipCode";
	private final static String DOOR_CODE_TAG = "DoorCode";
	private final static String KEY_INFO_TAG = "KeyInfo";
	private final static String HEALTH_INFORMATION_TAG = "HealthInformation";
	private final static String KEY_TYPE_TAG = "KeyType";
	private final static String SSN_TAG = "SSN";
	private final static String ID_TAG = "ID";
	private final static String NAME_TAG = "Name";
	private final static String ALARM_COLOR = "Color";
	private final static String ALARM_PRIORITY = "Priority";
	private final static String VERSION_TAG = "Version";
	private final static String DURATION_TAG = "Duration";
	private final static String NUMBER_TAG = "Phone";
	private final static String TYPE_TAG = "Type";
	private final static String VISIT_TAG = "Visit";
	private final static String VISIT_TYPE_TAG = "VisitType";
	private final static String ALARM_REASON_TAG = "AlarmReason";
	private final static String ALARM_CHANGE_SIGNAL = "ChangeAlarmSignal";
	private final static String LATEST_ALARM_LIST_TAG = "LatestAlarmList";
	private final static String LATEST_ALARM_TAG = "LatestAlarm";
	private final static String LATEST_VISIT_LIST_TAG = "LatestVisitList";
	private final static String NEXT_VISIT_LIST_TAG = "NextVisitList";
	private final static String DEPARTMENTS_LIST_TAG = "Departments";
	private final static String CALL_FINISHED_CONFIRMATION_ENABLED_TAG = "CallFinishedConfirmationEnabled";
	private final static String VISIT_ID = "VisitID";
	private final static String DEPARTMENT_TAG = "Department";
	private final static String ROLES_LIST_TAG = "Roles";
	private final static String MODULES_LIST_TAG = "Modules";
	private final static String ROLE_TAG = "Role";
	private final static String MODULE_TAG = "Module";

	private final static String GUID_TAG = "Guid";
	private final static String BEEP_VOICE_ALARM_TAG = "NumberOfBeepVoiceAlarm";
	private final static String BEEP_TECHNICAL_ALARM_TAG = "NumberOfBeepTechnicalAlarm";
	private final static String AUTO_JOURNAL_TAG = "AutoJournal";
	private final static String SUB_TYPE = "SubType";
	private final static String LOCK_BATTERY_HEALTH = "BattStatus";
	private final static String LOCK_BATTERY_LEVEL = "BattLowLevel";
	private final static String SERIAL_NUMBER = "SerialNumber";

	private final static String LOCK_SUPPORT_ENABLED = "SttLockSupportEnabled";
	private final static String ALARM_REJECT_BUTTON_ENABLED = "AlarmRejectButtonEnabled";
	private final static String LOCK_MESSAGE_ENABLED = "LockMessageEnabled";
	private final static String AUTO_RESTART_ENABLED_TAG = "AutoRestartEnabled";
	private final static String ENABLE_CONNECTION_ALERT = "enableConnectionAlert";
	private final static String START_VISIT_BUTTON_MODE = "StartVisitButtonMode";
	private final static String SENDER_ID = "SenderID";
	private final static String SENDER_IP = "SenderIP";
	private final static String SENDER_PORT = "SenderPort";
	private final static String PIN_CODE_ENABLED = "PINCodeEnabled";
	private final static String ENABLE_LOG_MAIL = "EnableLogMail";
	private final static String REQUIRED_APP_VER_TAG = "RequiredAppVersionAndroid";
	private final static String REQUIRED_APP_URL_TAG = "RequiredAppUrlAndroid";

	private final static String INCOMING_CALL_TIMEOUT_SECS_TAG = "IncomingCallTimeoutSecs";
	private final static String MONITOR_REMINDER_TIMEOUT_TAG = "MonitorReminderTimeout";
	private final static String SHOW_ALARM_ACTION_TAG = "AlarmAction";
	/**
	 * Same text as ALARM_REASON_TAG; inside a Department it sets a display flag, inside a
	 * LatestAlarm it carries the reason text.
	 */
	private final static String SHOW_ALARM_REASON_TAG = "AlarmReason";

	private final static String TRAVEL_MODE = "TravelMode";
	private final static String VOICE_ALARM_TAG = "VoiceAlarm";
	private final static String ALARM_TYPE_TAG = "AlarmType";

	private final static String TIME_TO_STORE_FINISHED_VISITS_TAG = "TimeToStoreFinishedVisits";
	private final static String ALARM_CALLBACK_NUMBER = "CallbackNumber";
	private final static String ALARM_IPACS = "IPACS";

	private final static String SHOW_ALL_SERVICES = "ShowAllServices";
	private final static String GRANTED_SERVICES = "GrantedServices";

	private final static String REQUEST_TIMEOUT_TAG = "RequestTimeout";
	private final static String REQUEST_MAX_RETRY_COUNT_TAG = "RequestMaxRetryCount";

	private final static String SIGN_ALARM_RFID = "SignAlarmRFID";
	private final static String USE_NOTES = "UseNotes";
	private static final String ENABLE_EXCEPTION_DISCRIPTION = "ExceptionDescription";
	private final static String HAS_NOTES = "HasNotes";

	private final static String ENABLE_SHARED_VISIT = "EnableSharedVisit";
	private final static String ACESS_RIGHTS = "AccessRights";
	private final static String SHOW_ADDRESS_IN_MAP = "ShowAddressInMap";
	private static final String RELATIVE_TAG = "Relative";
	private static final String RELATIVES_TAG = "Relatives";
	private static final String DATA_RESPONSE_TAG = "DataResponse";
	private static final String LOCK_HOLD_TIME = "HoldTime";
	private final static String RECOMMENDED_VERSIONS_TAG = "RecommendedVersions";

	/**
	 * GZIPInputStream reads the gzip header while it is being constructed, so input that is not
	 * gzip fails here with an IOException, before any XML is read.
	 */
	public SttXmlParser(InputStream is) throws IOException {
		super(new InputStreamReader(new GZIPInputStream(is), "UTF-8"));
	}

	public SttXmlParser(byte[] buffer) throws IOException {
		super(new InputStreamReader(new GZIPInputStream(
				new ByteArrayInputStream(buffer)), "UTF-8"));
	}

	/**
	 * Only the first len bytes of buffer are decompressed, so a receive buffer larger than the
	 * message can be passed as it is.
	 */
	public SttXmlParser(byte[] buffer, int len) throws IOException {
		super(new InputStreamReader(new GZIPInputStream(
				new ByteArrayInputStream(buffer, 0, len)), "UTF-8"));
	}

	/**
	 * Reads a mandatory text-only child whose position is fixed. The next tag must be a start tag
	 * with this name, and its text is returned. It is used for leading fields such as MessageID,
	 * DateTime and Status in parseError and Value in parseTesList. Any other element at that point
	 * reaches require instead of being skipped.
	 */
	public String nextTextTag(String tagName) throws IOException {
		nextTag();
		require(START_TAG, tagName);
		String r = readText();
		require(END_TAG, tagName);
		return r;
	}

	/**
	 * Parses one AlarmMessage into an Alarm. Status starts as "Unhandled", and timeRegistered is
	 * taken from the device clock at parse time, not from the message. Unknown children are
	 * skipped, so optional fields stay at their Alarm defaults.
	 */
	Alarm parseAlarmMessage() throws Exception {
		Alarm alarmInfo = new Alarm();
		alarmInfo.status = "Unhandled";
		require(START_TAG, ALARM_MESSAGE_TAG);
		alarmInfo.timeRegistered = CalendarUtil.getTime();
		while (nextTag() == START_TAG) {
			String name = getName();
			if (ALARM_NR_TAG.equals(name)) {
				alarmInfo.alarmNr = readText();
			} else if (ALARM_CODE_TAG.equals(name)) {
				alarmInfo.alarmCode = readText();
			} else if (ALARM_TYPE_DESCRIPTION_TAG.equals(name)) {
				alarmInfo.description = readText();
			} else if (ALARM_MESSAGE.equals(name)) {
				alarmInfo.message = readText();
			} else if (SENDER_ID.equals(name)) {
				alarmInfo.senderId = readText();
			} else if (SENDER_IP.equals(name)) {
				alarmInfo.senderIpAddress = readText();
			} else if (SENDER_PORT.equals(name)) {
				alarmInfo.senderPort = readText();
			} else if (VOICE_ALARM_TAG.equals(name)) {
				// Lower-casing first makes "TRUE" or "True" count as true; any other text gives
				// false.
				alarmInfo.voiceAlarm = "true".equals(readText().toLowerCase());
			} else if (PERSON_INFO_TAG.equals(name)) {
				alarmInfo.consumer = parsePersonInfo();
			} else if (TESLIST_TAG.equals(name)) {
				// Null is passed so that no DataResponse records the Value. If that Value is
				// SERVICELIST, parseTesList still replaces the stored services.
				Vector<TesListItem> sl = parseTesList(null);
				alarmInfo.serviceList = new Vector<Service>(sl.size());
				// Only id and text are copied into each Service; the item's type, AutoJournal flag
				// and sub type are dropped.
				for (int i = 0; i < sl.size(); i++) {
					Service serv = new Service();
					TesListItem il = sl.elementAt(i);
					serv.id = il.itemId;
					serv.name = il.itemText;
					alarmInfo.serviceList.addElement(serv);
				}
			} else if (LATEST_ALARM_LIST_TAG.equals(name)) {
				alarmInfo.latestAlarms = parseLatestAlarmList();
			} else if (LATEST_VISIT_LIST_TAG.equals(name)) {
				alarmInfo.latestVisits = parseVisitList();
			} else if (NEXT_VISIT_LIST_TAG.equals(name)) {
				alarmInfo.nextVisitList = parseVisitListString();

			} else if (ALARM_CALLBACK_NUMBER.equals(name)) {
				// Surrounding whitespace is trimmed so that the callback number can be dialled as
				// given.
				alarmInfo.callbackNumber = readText().trim();
			} else if (ALARM_IPACS.equals(name)) {
				alarmInfo.IPACSenabled = Boolean.parseBoolean(readText());
			} else if (ALARM_PRIORITY.equals(name)) {
				// No catch here: non-numeric priority text ends the whole alarm parse with a
				// NumberFormatException.
				alarmInfo.priority = Integer.parseInt(readText());
			} else if (ALARM_COLOR.equals(name)) {
				alarmInfo.alarmColor = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, ALARM_MESSAGE_TAG);
		return alarmInfo;
	}

	/**
	 * Reads alarm number, alarm code and new status text for an alarm that already exists; any
	 * other child is skipped.
	 */
	AlarmStatusMessage parseAlarmStatus() throws Exception {
		AlarmStatusMessage alarmStatus = new AlarmStatusMessage();
		require(START_TAG, ALARM_STATUS_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (ALARM_NR_TAG.equals(name)) {
				alarmStatus.alarmNo = readText();
			} else if (ALARM_CODE_TAG.equals(name)) {
				alarmStatus.alarmCode = readText();
			} else if (STATUS_TAG.equals(name)) {
				alarmStatus.status = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, ALARM_STATUS_TAG);
		return alarmStatus;
	}

	/**
	 * Does not advance the reader; it dispatches on the element the caller has already moved to.
	 * KeepAlive and any unknown root both return null, so a null result does not show which one
	 * arrived.
	 */
	public Object parseData() throws Exception {
		Object data = null;
		String name = getName();
		if (MELOGIN_RESPONSE_TAG.equals(name)) {
			data = parseLoginResponse();
		} else if (ALARM_MESSAGE_TAG.equals(name)) {
			data = parseAlarmMessage();
		} else if (ALARM_STATUS_TAG.equals(name)) {
			data = parseAlarmStatus();
		} else if (KEEP_ALIVE_TAG.equals(name)) {
			parseKeepAlive();
		} else if (USER_INFORMATION_LIST_TAG.equals(name)) {
			data = parseUserList();
		} else if (DATA_RESPONSE_TAG.equals(name)) {
			data = parseDataResponse();
		} else {
			skipTag();
		}
		return data;
	}

	/**
	 * Collects one result per recognised child. It returns null when there are none, the single
	 * result itself when there is one, and the whole Vector when there are more. Callers must
	 * therefore test the returned type. Example: a response holding only a TeamList returns that
	 * team Vector; a response holding a TESList and a TeamList returns a Vector of two elements.
	 */
	public Object parseDataResponse() throws Exception {
		require(START_TAG, DATA_RESPONSE_TAG);
		Object resp = null;
		Vector<Object> vec = new Vector();
		resp = vec;
		while (nextTag() == START_TAG) {
			String name = getName();
			if (TESLIST_TAG.equals(name)) {
				DataResponse dataResponse = new DataResponse(TESLIST_TAG);
				dataResponse.setDataList(parseTesList(dataResponse));
				vec.addElement(dataResponse);
			} else if (PERSON_INFO_LIST_TAG.equals(name)) {
				// Person records are written to storage as they are read, and only a marker
				// DataResponse tagged PersonInfo is returned for them.
				parsePersonInfoListAndInsertToDb();
				vec.addElement(new DataResponse(PERSON_INFO_TAG));
			} else if (TEAM_LIST_TAG.equals(name)) {
				vec.addElement(parseTeamList());
			} else if (PERSONNEL_SCHEDULE_TAG.equals(name)) {
				vec.addElement(new DataResponse(PERSONNEL_SCHEDULE_TAG, parsePersonnelSchedule()));
			} else if (LOCK_TBDN_TAG.equals(name)) {
				vec.addElement(parseTBDN());
			} else if (FIRMWARE.equals(name)) {
				// The firmware parser is handed this reader and must consume the Firmware element
				// up to its end tag, or the loop here loses its place. Firmware and
				// FirmwareSignature add no entry to the result.
				LockFirmwareXmlParser lfxp = new LockFirmwareXmlParser(new LockFirmwareRecordStoreStorage());
				lfxp.parse(this);
			} else if (FIRMWARESIGNATURE.equals(name)) {
				LockFirmwareSignatureXmlParser lfsxp = new LockFirmwareSignatureXmlParser(new LockFirmwareRecordStoreStorage());
				lfsxp.parse(this);
			} else if (CUSTOMER_NOTE_LIST.equals(name)) {
				vec.addElement(parseNoteList());
			} else if (LOCK_INFO_TAG.equals(name)) {
				// parseLockInfo returns null for a lock whose dates fail to parse, and that null
				// is then the entry added.
				vec.addElement(parseLockInfo());
			} else if (PERSON_INFO_TAG.equals(name)) {
				vec.addElement(parsePersonInfo());
			} else if (LOCK_INFO_LIST_TAG.equals(name)) {
				// The lock list is stored while it is parsed; the returned DataResponse is tagged
				// with the singular LockInfo name.
				vec.addElement(new DataResponse(LOCK_INFO_TAG, parseLockInfosAndInsertIntoDb()));
			} else {
				skipTag();
			}
		}
		require(END_TAG, DATA_RESPONSE_TAG);
		// Example: one entry makes resp that entry rather than a Vector of size one.
		if (vec.size() == 0) {
			resp = null;
		} else if (vec.size() == 1) {
			resp =vec.elementAt(0);
		}
		return resp;
	}


	/**
	 * The children must appear in the order MessageID, DateTime, Status. The first two are read
	 * and discarded, and the Status text is returned as the error message.
	 */
	public String parseError() throws Exception {
		String errorMsg;
		require(START_TAG, ERROR_TAG);
		nextTextTag(MESSAGE_ID_TAG);
		nextTextTag(DATE_TIME_TAG);
		errorMsg = nextTextTag(STATUS_TAG);
		nextTag(); // ErrorMessage, optional
		require(END_TAG, ERROR_TAG);
		return errorMsg;
	}

	/**
	 * Only checks the element's shape and keeps no value; parseData returns null for it.
	 */
	void parseKeepAlive() throws Exception {
		require(START_TAG, KEEP_ALIVE_TAG);
		nextTag(); // <DateTime>
		require(END_TAG, KEEP_ALIVE_TAG);
	}

	/**
	 * Fills a LatestAlarm from its children. Action elements build up a list in document order.
	 */
	LatestAlarm parseLatestAlarm() throws Exception {
		LatestAlarm latestAlarm = new LatestAlarm();
		require(START_TAG, LATEST_ALARM_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				latestAlarm.dateTime = CalendarUtil.parseDate(readText());
			} else if (ALARM_TYPE_TAG.equals(name)) {
				latestAlarm.alarmType = readText();
			} else if (ALARM_REASON_TAG.equals(name)) {
				latestAlarm.alarmReason = readText();
			} else if (ACTION_TAG.equals(name)) {
				// The list is created only when the first Action appears, so actions stays null
				// for an alarm without actions and readers must null-check it.
				if (latestAlarm.actions == null)
					latestAlarm.actions = new Vector<String>();
				latestAlarm.actions.addElement(readText());
			} else if (PERSONNEL_TAG.equals(getName())) {
				latestAlarm.personnel = parsePersonnel();
			} else {
				skipTag();
			}
		}
		require(END_TAG, LATEST_ALARM_TAG);
		return latestAlarm;
	}

	/**
	 * AlarmCode must be the first child and is discarded. Every later child is handed to
	 * parseLatestAlarm, which requires a LatestAlarm start tag, so other element names are not
	 * skipped here.
	 */
	Vector<LatestAlarm> parseLatestAlarmList() throws Exception {
		Vector<LatestAlarm> alarmList = new Vector<LatestAlarm>();
		require(START_TAG, LATEST_ALARM_LIST_TAG);
		nextTextTag(ALARM_CODE_TAG);
		while (nextTag() == START_TAG) {
			alarmList.addElement(parseLatestAlarm());
		}
		require(END_TAG, LATEST_ALARM_LIST_TAG);
		return alarmList;
	}

	/**
	 * Builds the login settings. Status defaults to "BadCredentials", so a response without a
	 * Status element reads as a failed login, and incomingCallTimeout defaults to 40. Children may
	 * come in any order, and unknown ones are skipped.
	 */
	LoginResponse parseLoginResponse() throws Exception {
		LoginResponse loginResponse = new LoginResponse();
		loginResponse.status = "BadCredentials";
		loginResponse.incomingCallTimeout = 40;
		require(START_TAG, MELOGIN_RESPONSE_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (STATUS_TAG.equals(name)) {
				loginResponse.status = readText();
			} else if (PROTOCOL_VERSION_TAG.equals(name)) {
				// The protocol version is consumed but not kept.
				readText();
			} else if (INCOMING_CALL_TIMEOUT_SECS_TAG.equals(name)) {
				// The timeout fields use this pattern: non-numeric text leaves the previous value,
				// either the default set above or the field's initial value.
				try {
					loginResponse.incomingCallTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {

				}
			} else if (MONITOR_REMINDER_TIMEOUT_TAG.equals(name)) {
				try {
					loginResponse.monitorReminderTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {

				}

			} else if (APPLICATION_TAG.equals(name)) {
				loginResponse.application = readText();
			} else if (PERSONNEL_ID_TAG.equals(name)) {
				loginResponse.personnelId = readText();
			} else if (KEYLOCK_TIMEOUT_TAG.equals(name)) {
				try {
					loginResponse.keyLockTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {

				}
			} else if (REQUEST_TIMEOUT_TAG.equals(name)) {
				try {
					loginResponse.requestTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {

				}
			} else if (REQUEST_MAX_RETRY_COUNT_TAG.equals(name)) {
				try {
					loginResponse.requestMaxRetryCount = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {

				}
			} else if (TIME_TO_STORE_FINISHED_VISITS_TAG.equals(name)) {
				try {
					loginResponse.timeToStoreFinishedVisits = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {
				}
			} else if (KEEP_ALIVE_TIMEOUT_TAG.equals(name)) {
				try {
					loginResponse.keepAliveTimeout = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {
				}
			} else if (CALL_FINISHED_CONFIRMATION_ENABLED_TAG.equals(name)) {
				try {
					// Boolean.parseBoolean never throws; any text other than a case-insensitive
					// "true" gives false.
					loginResponse.callFinishedConfirmationEnabled = Boolean.parseBoolean(readText());
				} catch (Exception ex) {
				}
			} else if (AUTO_RESTART_ENABLED_TAG.equals(name)) {
				try {
					loginResponse.autoRestartEnabled = Boolean.parseBoolean(readText());
				} catch (Exception ex) {
				}
			} else if (REQUIRED_APP_VER_TAG.equals(name)) {
				loginResponse.requiredAppVersion = readText();
			} else if (REQUIRED_APP_URL_TAG.equals(name)) {
				loginResponse.requiredAppUrl = readText();
			} else if (BEEP_VOICE_ALARM_TAG.equals(name)) {
				// Unlike the timeouts above, this integer, StartVisitButtonMode, UseNotes and
				// AccessRights are parsed without a catch, so non-numeric text ends the whole
				// login parse.
				loginResponse.NumberOfBeepVoiceAlarm = Integer.parseInt(readText());
			} else if (BEEP_TECHNICAL_ALARM_TAG.equals(name)) {
				loginResponse.NumberOfBeepTechnicalAlarm = Integer.parseInt(readText());
			} else if (LOCK_SUPPORT_ENABLED.equals(name)) {
				loginResponse.isLockSupportEnabled = Boolean.parseBoolean(readText());
			} else if (ALARM_REJECT_BUTTON_ENABLED.equals(name)) {
				loginResponse.alarmRejectButtonEnabled = Boolean.parseBoolean(readText());
			} else if (LOCK_MESSAGE_ENABLED.equals(name)) {
				loginResponse.lockMessageEnabled = Boolean.parseBoolean(readText());
			} else if (VISIT_EXPECTED_END_TIME.equals(name)) {
				// The VisitExpectedEndTime value is kept as an on/off flag, not as a time.
				loginResponse.expectedEndTime = Boolean.parseBoolean(readText());
			} else if (ENABLE_CONNECTION_ALERT.equals(name)) {
				loginResponse.enableConnectionAlert = Boolean.parseBoolean(readText());
			} else if (PIN_CODE_ENABLED.equals(name)) {
				loginResponse.pinCodeEnabled = Boolean.parseBoolean(readText());
			} else if (ENABLE_LOG_MAIL.equals(name)) {
				loginResponse.enableLogMail = Boolean.parseBoolean(readText());
			} else if (ALARM_CHANGE_SIGNAL.equals(name)) {
				loginResponse.changeAlarmSignal = Boolean.parseBoolean(readText());
			} else if (START_VISIT_BUTTON_MODE.equals(name)) {
				loginResponse.visitStartClickMode = Integer.parseInt(readText());
			} else if (SHOW_ADDRESS_IN_MAP.equals(name)) {
				loginResponse.showAddressInMap = Boolean.parseBoolean(readText());
			} else if (SIGN_ALARM_RFID.equals(name)) {
				loginResponse.enableAlarmRFID = Boolean.parseBoolean(readText());
			} else if (USE_NOTES.equals(name)) {
				loginResponse.useNotesMode = Integer.parseInt(readText());
			} else if (ENABLE_EXCEPTION_DISCRIPTION.equals(name)) {
				loginResponse.enableExceptionNotes = Boolean.parseBoolean(readText());
			} else if (ENABLE_SHARED_VISIT.equals(name)) {
				loginResponse.enableSharedVisit = Boolean.parseBoolean(readText());
			} else if (ACESS_RIGHTS.equals(name)) {
				loginResponse.accessRights = Integer.parseInt(readText());
			} else if (DEPARTMENTS_LIST_TAG.equals(name)) {
				loginResponse.departments = parseDepartments();
			} else {
				skipTag();
			}
		}
		require(END_TAG, MELOGIN_RESPONSE_TAG);
		return loginResponse;
	}

	/**
	 * Builds a ServiceConsumer from a PersonInfo element. It is used for single records, for
	 * schedule visits, for alarms and through PersonInfoStream for bulk storage.
	 */
	ServiceConsumer parsePersonInfo() throws IOException {
		ServiceConsumer personInfo = new ServiceConsumer();
		require(START_TAG, PERSON_INFO_TAG);

		// reset main lock fields
		personInfo.mainLock = false;
		// -1 marks "no main lock", so a person without a Locks element, or with only gate locks,
		// reports mainLock false with value -1.
		personInfo.mainLockValue = -1;

		while (nextTag() == START_TAG) {
			String name = getName();
			if (FIRST_NAME_TAG.equals(name)) {
				personInfo.firstName = readText();
			} else if (LAST_NAME_TAG.equals(name)) {
				personInfo.lastName = readText();
			} else if (ADDRESS_TAG.equals(name)) {
				personInfo.address = readText();
			} else if (ZIP_CODE_TAG.equals(name)) {
				personInfo.zipCode = readText();
			} else if (CITY_TAG.equals(name)) {
				personInfo.city = readText();
			} else if (DOOR_CODE_TAG.equals(name)) {
				personInfo.doorCode = readText();
			} else if (KEY_INFO_TAG.equals(name)) {
				personInfo.keyInfo = readText();
			} else if (PHONE_NO_TAG.equals(name)) {
				personInfo.phoneNo = readText();
			} else if (LOCKS_TAG.equals(name)) {
				// Ta fram main lock. (Första som inte är subtype_line_io!)

				personInfo.lockInfos = parseLocks();

				// The main lock is the first lock in document order that is not a gate, and
				// mainLockValue takes its battery health, which parseLockInfo sets to 0 for "Low"
				// and 1 for other text. Example: locks [gate, door with BattStatus Low] give
				// mainLock true and mainLockValue 0. parseLocks returns null after a read failure,
				// hence the null check.
				if (personInfo.lockInfos != null && personInfo.lockInfos.size() > 0) {
					for (int j = 0; j < personInfo.lockInfos.size(); j++) {
						if (personInfo.lockInfos.elementAt(j).deviceType != LockInfo.LOCK_TYPE_GATE) {
							personInfo.mainLock = true;
							personInfo.mainLockValue = personInfo.lockInfos.elementAt(j).getBatteryInfo().getBatteryHealth();
							break;
						}
					}
				}

			} else if (HEALTH_INFORMATION_TAG.equals(name)) {
				personInfo.importantNotes = readText();
			} else if (ROUTE_DESCRIPTION_TAG.equals(name)) {
				personInfo.routeDescription = readText();
			} else if ("RFID".equals(name)) {
				// Matched on a literal because no constant exists for RFID.
				personInfo.rfid = readText();
			} else if (PERSON_KEY_TAG.equals(name)) {
				// Fills ssn and personKeyId directly into this same consumer.
				parsePersonKey(personInfo);
			} else if (HAS_PHONIRO_LOCK_TAG.equals(name)) {
				personInfo.hasPhoniroLock = Boolean.parseBoolean(readText());
			} else if (RELATIVES_TAG.equals(name)) {
				personInfo.relatives = parseRelatives();
			} else if (HAS_NOTES.equals(name)) {
				personInfo.hasNotes = Boolean.parseBoolean(readText());
			} else if (SHOW_ALL_SERVICES.equals(name)) {
				// No catch: non-numeric ShowAllServices text ends the PersonInfo parse.
				personInfo.showAllServices = Integer.parseInt(readText());
			} else if (GRANTED_SERVICES.equals(name)) {
				personInfo.grantedServicesId = parseGrantedServiceIDs();
			} else {
				skipTag();
			}
		}
		require(END_TAG, PERSON_INFO_TAG);
		return personInfo;
	}

	/**
	 * Collects the ID children of GrantedServices, dropping empty IDs and logging and skipping any
	 * other element. It returns null instead of a list after an IOException, so null and an empty
	 * Vector mean different things to callers.
	 */
	Vector<String> parseGrantedServiceIDs() {
		try {
			Vector<String> grantedServiceIDs = new Vector<String>();
			require(START_TAG, GRANTED_SERVICES);
			while (nextTag() == START_TAG) {
				String name = getName();
				if (ID_TAG.equals(name)) {
					String grantedServiceID = readText();
					if (!TextUtils.isEmpty(grantedServiceID))
						grantedServiceIDs.add(grantedServiceID);
				} else {
					EventLog.add("Skipping: " + name);
					skipTag();
				}
			}

			require(END_TAG, GRANTED_SERVICES);
			return grantedServiceIDs;
		} catch (IOException ioe) {
			EventLog.add("parseGrantedServiceIDs()" + ioe.getMessage());
			return null;
		}
	}

	/**
	 * Parses a LockInfoList, keeping only locks that parseLockInfo accepted. A RecommendedVersions
	 * child is saved to the session as a side effect.
	 */
	Vector<LockInfo> parseLockInfosAndInsertIntoDb() {
		try {
			Vector<LockInfo> lockInfos = new Vector<LockInfo>();
			require(START_TAG, LOCK_INFO_LIST_TAG);
			while (nextTag() == START_TAG) {
				String name = getName();
				if (LOCK_INFO_TAG.equals(name)) {
					LockInfo lock = parseLockInfo();
					if (lock != null)
						lockInfos.add(lock);
				} else if (RECOMMENDED_VERSIONS_TAG.equals(name)) {
					parseAndSaveRecommendedVersion();
				} else {
					EventLog.add("Skipping: " + name);
					skipTag();
				}
			}
			require(END_TAG, LOCK_INFO_LIST_TAG);

			// Storage is written only after the closing tag has been read, so an IOException while
			// parsing skips the insert. An empty list is still passed to storage.
			LockInfoStorage is = new LockInfoStorage(ApplicationState.getContext());
			is.insertLockInfoList(lockInfos);

			return lockInfos;
		} catch (IOException ioe) {
			EventLog.add("parseLocks()");
			ioe.printStackTrace();
			return null;
		}
	}

	/**
	 * Same loop as parseLockInfosAndInsertIntoDb, but for the Locks child of a PersonInfo; nothing
	 * is stored and RecommendedVersions is not recognised.
	 */
	private Vector<LockInfo> parseLocks() {
		try {
			Vector<LockInfo> locks = new Vector<LockInfo>();
			require(START_TAG, LOCKS_TAG);
			while (nextTag() == START_TAG) {
				String name = getName();
				if (LOCK_INFO_TAG.equals(name)) {
					LockInfo lock = parseLockInfo();
					if (lock != null)
						locks.add(lock);
				} else {
					EventLog.add("Skipping: " + name);
					skipTag();
				}
			}
			require(END_TAG, LOCKS_TAG);
			return locks;
		} catch (IOException ioe) {
			EventLog.add("parseLocks()");
			ioe.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses one LockInfo. Only a wrong start tag throws out of this method: every later exception
	 * is caught and turns the whole lock into null. A ValidFrom or ValidUntil that does not parse
	 * also discards the lock, but parsing continues to the end tag so the reader stays in place
	 * for the caller.
	 */
	LockInfo parseLockInfo() throws IOException {
		LockInfo lockInfo = null;
		require(START_TAG, LOCK_INFO_TAG);
		try {
			// ValidFrom and ValidUntil are expected as 14 digits running from year to seconds,
			// with no separators.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			boolean badDate = false;
			lockInfo = new LockInfo();
			while (nextTag() == START_TAG) {
				String name = getName();
				if (LOCK_PERSON_KEY_TAG.equals(name)) {
					// A throwaway consumer is filled only so that its person key id can be copied
					// into the lock.
					ServiceConsumer s = new ServiceConsumer();
					parsePersonKey(s);
					lockInfo.personKeyId = s.personKeyId();
				} else if (LOCK_DEVICE_NAME_TAG.equals(name)) {
					lockInfo.deviceName = readText();
				} else if (LOCK_DEVICE_ADDRESS_TAG.equals(name)) {
					// DeviceAddress and the TBDN Address both write lockInfo.address, so whichever
					// comes later in the document wins.
					addColonsToAddress(lockInfo);
				} else if (SERIAL_NUMBER.equals(name)) {
					lockInfo.serialNumber = readText();
				} else if (LOCK_DEVICE_TYPE_TAG.equals(name)) {
					String tmp = null;
					try {
						tmp = readText();
						lockInfo.deviceType = Integer.parseInt(tmp);
					} catch (Exception e) {
						// Non-numeric DeviceType text is logged and leaves deviceType at its
						// initial value.
						EventLog.add("LockInfo: No deviceType specified: " + tmp);
					}

				} else if (LOCK_TBDN_TAG.equals(name)) {
					// The nested TBDN element supplies the lock key as plain text, unlike
					// parseTBDN, which Base64-decodes it.
					require(START_TAG, LOCK_TBDN_TAG);
					while (nextTag() == START_TAG) {
						name = getName();
						if (LOCK_TBDN_K_TAG.equals(name)) {
							lockInfo.lockKey = readText();
						} else if (LOCK_TBDN_VALIDFROM_TAG.equals(name)) {
							try {
								lockInfo.validFrom = sdf.parse(readText());
							} catch (ParseException e) {
								badDate = true;
							}
						} else if (LOCK_TBDN_VALIDUNTIL_TAG.equals(name)) {
							try {
								lockInfo.validUntil = sdf.parse(readText());
							} catch (ParseException e) {
								badDate = true;
							}
						} else if (LOCK_TBDN_ADDRESS_TAG.equals(name)) {
							addColonsToAddress(lockInfo);
						} else {
							skipTag();
						}
					}
					require(END_TAG, LOCK_TBDN_TAG);
				} else if (LOCK_FIRMWARE_VERSION_TAG.equals(name))
					parseInstalledVersion(lockInfo);
				else if (LOCK_BATTERY_HEALTH.equals(name)) {
					String tmp = null;
					try {
						tmp = readText();

						// Only the exact, case-sensitive text "Low" maps to health 0; any other
						// non-empty text maps to 1, and empty text leaves the battery info as it
						// was.
						if (tmp !=  null && !TextUtils.isEmpty(tmp)) {
							if (tmp.equals("Low")) {
								lockInfo.getBatteryInfo().setBatteryHealth(0);
							} else {
								lockInfo.getBatteryInfo().setBatteryHealth(1);
							}
						}
					} catch (Exception e) {
						EventLog.add("LockInfo: No batteryhealth specified: " + tmp);
					}
				} else if (LOCK_BATTERY_LEVEL.equals(name)) {
					String tmp = null;
					try{
						tmp = readText();
						lockInfo.getBatteryInfo().setBatteryLevel(Integer.parseInt(tmp));
					} catch (Exception e){
						EventLog.add("LockInfo: No batteryLevel specified: " + tmp);
					}					
				} else if (DESCRIPTION_TAG.equals(name)) {
					lockInfo.description = readText();
				} else if (LOCK_HOLD_TIME.equals(name)) {
					String tmp = null;
					try {
						tmp = readText();
						lockInfo.lockHoldTime = Integer.parseInt(tmp);
					} catch (Exception e) {
						EventLog.add("LockInfo: lockHoldTime: " + tmp);
					}
				}
				else {
					skipTag();
				}
			}
			require(END_TAG, LOCK_INFO_TAG);
			return badDate ? null : lockInfo;
		} catch (NumberFormatException e) {
			return lockInfo = null;
		} catch (Exception e) {
			e.printStackTrace();
			return lockInfo = null;
		}
	}

	/**
	 * Reads the address text and puts a colon after every two characters, then drops the final
	 * character. Example: "AABBCC" becomes "AA:BB:CC:" and then "AA:BB:CC". With odd-length text
	 * the unpaired last character is the one dropped: "AAB" gives "AA:". Empty text makes
	 * substring throw, which parseLockInfo catches by discarding the lock.
	 */
	private void addColonsToAddress(LockInfo lockInfo) {
		try {
			lockInfo.address = readText().replaceAll("(..)", "$1:" );
			lockInfo.address = lockInfo.address.substring(0,
					lockInfo.address.length() - 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a TBDN from its children, each parsed from its own encoding: the key is Base64
	 * decoded, the dates go through CalendarUtil.parseDate, and the address is kept as received,
	 * without the colons added for LockInfo addresses. Missing children reach the TBDN constructor
	 * as null.
	 */
	private TBDN parseTBDN() throws IOException {
		EventLog.add("Parsing TBDN");
		require(START_TAG, LOCK_TBDN_TAG);
		byte[] key = null;
		String address = null;
		Date from = null;
		Date until = null;
		while (nextTag() == START_TAG) {
			String name = getName();
			// Base64 encoded key
			if (LOCK_TBDN_K_TAG.equals(name))
				key = Base64.decode(readText());
			else if (LOCK_TBDN_VALIDFROM_TAG.equals(name))
				from = CalendarUtil.parseDate(readText());
			else if (LOCK_TBDN_VALIDUNTIL_TAG.equals(name))
				until = CalendarUtil.parseDate(readText());
			else if (LOCK_TBDN_ADDRESS_TAG.equals(name))
				address = readText();
			else
				skipTag();
		}
		require(END_TAG, LOCK_TBDN_TAG);
		return new TBDN(from, until, address, key);
	}

	/**
	 * Parser for lock firmware versions, Lämnar ej tillbaka nagonting utan
	 * jobbar endast mot data i locken
	 * 
	 * @throws IOException
	 */
	private void parseInstalledVersion(LockInfo lockInfo) throws IOException {
		// Starts as an empty string, so a FirmwareVersion without an Installed child overwrites
		// any earlier installedVersion with "".
		String installed = "";
		require(START_TAG, LOCK_FIRMWARE_VERSION_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (INSTALLED_TAG.equals(name))
				installed = readText();
			else
				skipTag();
		}
		lockInfo.installedVersion = installed;
		require(END_TAG, LOCK_FIRMWARE_VERSION_TAG);
	}

	private void parseAndSaveRecommendedVersion() throws IOException {

		// The application context must be an ApplicationState for this cast to hold.
		Session session = ((ApplicationState) ApplicationState.getContext()).session();
		require(START_TAG, RECOMMENDED_VERSIONS_TAG);

		while (nextTag() == START_TAG) {
			String name = getName();
			if (VERSION_TAG.equals(name)) {
				String recommendedVersion = readText();

				// saveRecommendedVersion is called once for each Version child, in document order.
				session.saveRecommendedVersion(recommendedVersion);
			} else { 
				skipTag();
			}
		}
		require(END_TAG, RECOMMENDED_VERSIONS_TAG);
	}

	/**
	 * Streams the PersonInfo children straight into storage instead of building a list in memory.
	 * insertPersonInfo pulls records through PersonInfoStream until it returns null, which happens
	 * when the list's end tag is reached. The final require holds only if storage drained the
	 * stream up to that end tag.
	 */
	void parsePersonInfoListAndInsertToDb() throws IOException {
		require(START_TAG, PERSON_INFO_LIST_TAG);

		PersonInfoStorage dao = new PersonInfoStorage(ApplicationState.getContext());
		PersonInfoStream piStream = new PersonInfoStream(this);
		dao.insertPersonInfo(piStream);

		EventLog.add("enter parsePersonInfoList end");
		require(END_TAG, PERSON_INFO_LIST_TAG);
	}

	/**
	 * parserar ut personkey infomation och lägger till det i
	 * serviceconsumer-objektet !!förstör ej gammal data
	 * 
	 * @param patientInfo
	 * @throws IOException
	 */
	void parsePersonKey(ServiceConsumer patientInfo) throws IOException {
		// AlarmCode and KeyType are read and thrown away; only ssn and personKeyId are written,
		// and only when present, so other fields of the consumer are kept.
		require(START_TAG, LOCK_PERSON_KEY_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();

			if (ALARM_CODE_TAG.equals(name)) {
				readText();
			} else if (SSN_TAG.equals(name)) {
				patientInfo.ssn = readText();
			} else if (KEY_TYPE_TAG.equals(name)) {
				readText();
			} else if (ID_TAG.equals(name)) {
				patientInfo.personKeyId = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, LOCK_PERSON_KEY_TAG);
	}

	/**
	 * Reads first name, last name and the MobilPhone text into a Personnel; other children,
	 * including Phone, are skipped.
	 */
	Personnel parsePersonnel() throws IOException {
		Personnel p = new Personnel();
		require(START_TAG, PERSONNEL_TAG);
		while (nextTag() == START_TAG) {
			String tagName = getName();
			if (FIRST_NAME_TAG.equals(tagName)) {
				p.firstName = readText();
			} else if (LAST_NAME_TAG.equals(tagName)) {
				p.lastName = readText();
			} else if (MOBILE_PHONE_TAG.equals(tagName)) {
				p.phoneNumber = readText();
			} 			
			else {
				skipTag();
			}
		}
		require(END_TAG, PERSONNEL_TAG);
		return p;
	}

	/**
	 * Reads one staff member's schedule. The Personnel element must be the first child, because
	 * the reader is moved onto it and parsePersonnel requires it. That single Personnel object is
	 * then shared by every visit and activity that follows.
	 */
	Vector<PersonnelActivity> parsePersonnelSchedule() throws IOException {
		Vector<PersonnelActivity> list = new Vector<PersonnelActivity>();
		require(START_TAG, PERSONNEL_SCHEDULE_TAG);
		nextTag(); // <Personnel>
		
		Personnel p = parsePersonnel();
		
		Vector<Visit> visitList = new Vector<Visit>();
		VisitStorage vs = new VisitStorage(ApplicationState.getContext());
		
		// Schedule visits and personal activities both become Visit objects, in document order.
		// The same objects go into the stored list and the returned list.
		while (nextTag() == START_TAG) {
			String tagName = getName();
			if (SCHEDULE_VISIT_TAG.equals(tagName)) {
				Visit v = parseScheduleVisit();
				v.personnel = p;
				visitList.add(v);
				list.addElement(v);

			} else if (PERSONNEL_ACTIVITY.equals(tagName)) {
				Visit a = parsePersonnelActivity();
				a.personnel = p;
				visitList.add(a);
				list.addElement(a);
			} else {
				skipTag();
			}
		}
		
		// The whole schedule is stored in one call after the last child, before the closing tag is
		// checked.
		vs.storeVisitList(visitList);
		
		require(END_TAG, PERSONNEL_SCHEDULE_TAG);
		return list;
	}

	/**
	 * An activity is stored as a Visit. ActivityID becomes serverId and InstanceID becomes
	 * instanceID.
	 */
	Visit parsePersonnelActivity() throws IOException {
		Visit a = new Visit();
		require(START_TAG, PERSONNEL_ACTIVITY);
		while (nextTag() == START_TAG) {
			String tagName = getName();
			if (ACTIVITY_NAME.equals(tagName)) {
				a.name = readText();
			} else if (DESCRIPTION_TAG.equals(tagName)) {
				a.description = readText();
			} else if (START_DATE_TIME_TAG.equals(tagName)) {
				a.startTime = CalendarUtil.parseDate(readText());
			} else if (DURATION_TAG.equals(tagName)) {
				try {
					// Non-numeric Duration text gives 0 rather than failing the schedule.
					a.expectedDuration = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {
					a.expectedDuration = 0;
				}
			} else if (TRAVEL_MODE.equals(tagName)) {
				a.travelMode = readText();
			} else if (PERSONAL_ACTIVITY_ID.equals(tagName)) {
				a.serverId = readText();
			} else if (PERSONAL_INSTANCE_ID.equals(tagName)) {
				a.instanceID = readText();
			} else {
				skipTag();
			}

		}
		require(END_TAG, PERSONNEL_ACTIVITY);
		return a;
	}

	/**
	 * Parses a ScheduleVisit, including its consumer, planned services and an optional co-worker
	 * summary.
	 */
	Visit parseScheduleVisit() throws IOException {
		Visit v = new Visit();
		require(START_TAG, SCHEDULE_VISIT_TAG);
		
		while (nextTag() == START_TAG) {
			String tagName = getName();
			if (PERSON_INFO_TAG.equals(tagName)) {
				v.consumer = parsePersonInfo();
			} else if (VISIT_NAME_TAG.equals(tagName)) {
				v.name = readText();
			} else if (VISIT_ID.equals(tagName)) {
				v.serverId = readText();
			} else if (DESCRIPTION_TAG.equals(tagName)) {
				v.description = readText();
			} else if (START_DATE_TIME_TAG.equals(tagName)) {
				v.startTime = CalendarUtil.parseDate(readText());
			} else if (DURATION_TAG.equals(tagName)) {
				try {
					v.expectedDuration = Integer.parseInt(readText());
				} catch (NumberFormatException ex) {
					v.expectedDuration = 0;
				}
			} else if (NOTE_TAG.equals(tagName)) {
				v.specialNotesVisit = readText();

			} else if (NEXT_PLANNED_VISIT_TAG.equals(tagName)) {
				// A failure here is printed and leaves nextPlannedVisitDescription null.
				try {
					v.nextPlannedVisitDescription = parseNextPlannedVisit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (COWORKER_TAG.equals(tagName)) {
				// Any CoWorker element marks the visit with "1", even if it has no children.
				v.CoWorkerExist = "1";
				String coWorkerText = "";
				require(START_TAG, COWORKER_TAG);
				while (nextTag() == START_TAG) {
					String name = getName();
					// The time is written as "HH:mm" followed by two spaces, and the Personnel
					// text is appended after it. Example: DateTime at 08:30 followed by Personnel
					// "Team A" gives "08:30  Team A". The description is set only when Personnel
					// is read, so a DateTime that comes after Personnel is missing from it.
					if (DATE_TIME_TAG.equals(name)) {
						Date parsedDate = CalendarUtil.parseDate(readText());
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
						coWorkerText += sdf.format(parsedDate) + "  ";
						v.CoWorkerTime = sdf.format(parsedDate).toString();
					} else if (PERSONNEL_TAG.equals(name)) {
						coWorkerText += readText();
						v.CoWorkerVisitDescription = coWorkerText;
					} else if (NUMBER_TAG.equals(name)) {
						v.CoWorkerVisitPhone = readText();
					} else {
						skipTag();
					}
				}
				require(END_TAG, COWORKER_TAG);
			} else if (SERVICE_LIST_TAG.equals(tagName)) {
				v.plannedServices = parseServiceList();
			} else if (TRAVEL_MODE.equals(tagName)) {
				v.travelMode = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, SCHEDULE_VISIT_TAG);
		return v;
	}

	/**
	 * Builds a display string from the children in document order. The date part is "HH:mm" plus a
	 * tab when the visit is today, otherwise "dd/MM HH:mm" plus a tab, using the default locale.
	 * VisitName adds a newline and Personnel is appended. Example: today at 14:05, VisitName
	 * "Lunch", Personnel "P" gives "14:05\tLunch\nP". A date that fails to parse is printed and
	 * left out.
	 */
	private String parseNextPlannedVisit() throws Exception {
		String description = "";
		require(START_TAG, NEXT_PLANNED_VISIT_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();

			if (DATE_TIME_TAG.equals(name)) {
				String dateText = readText();
				try {
					Date parsedDate = CalendarUtil.parseDate(dateText);
					if (CalendarUtil.isToday(parsedDate)) {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
						description += sdf.format(parsedDate) + "\t";
					} else {
						// visar inte år
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");
						description += sdf.format(parsedDate) + "\t";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (VISIT_NAME_TAG.equals(name)) {
				description += readText() + "\n";
			} else if (PERSONNEL_TAG.equals(name)) {
				description += readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, NEXT_PLANNED_VISIT_TAG);
		return description;
	}

	/**
	 * Builds a multi-line co-worker text in which each recognised child becomes its own line.
	 * Example: DateTime at 08:30, Personnel "P", Phone "N" gives "08:30\t\nP\nN\n".
	 */
	public String parseCoWorkerVisit() throws Exception {
		String description = "";
		require(START_TAG, COWORKER_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				Date parsedDate = CalendarUtil.parseDate(readText());
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
				description += sdf.format(parsedDate) + "\t" + "\n";
			} else if (PERSONNEL_TAG.equals(name)) {
				description += readText() + "\n";
			} else if (NUMBER_TAG.equals(name)) {
				description += readText() + "\n";
			} else {
				skipTag();
			}
		}
		require(END_TAG, COWORKER_TAG);
		return description;
	}

	/**
	 * Fills a CoWorker the same way parseScheduleVisit handles its inline CoWorker. c.name
	 * therefore includes the time prefix when DateTime comes before Personnel.
	 */
	CoWorker parseCoWorker() throws IOException {
		CoWorker c = new CoWorker();
		String coWorkerText = "";
		require(START_TAG, COWORKER_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				Date parsedDate = CalendarUtil.parseDate(readText());
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
				coWorkerText += sdf.format(parsedDate) + "  ";
				c.time = sdf.format(parsedDate).toString();
			} else if (PERSONNEL_TAG.equals(name)) {
				coWorkerText += readText();
				c.name = coWorkerText;
			} else if (NUMBER_TAG.equals(name)) {
				c.phone = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, COWORKER_TAG);
		return c;
	}

	/**
	 * An Action holds only text, which becomes the Service name; type, id and the other fields
	 * stay unset.
	 */
	Service parseAction() throws IOException {
		Service s = new Service();
		require(START_TAG, ACTION_TAG);
		s.name = readText();
		require(END_TAG, ACTION_TAG);
		return s;
	}

	/**
	 * AutoJournal sets serviceType and SubType sets subCategory; children may come in any order.
	 */
	Service parseService() throws IOException {
		Service s = new Service();
		require(START_TAG, SERVICE_TAG);
		while (nextTag() == START_TAG) {
			String tagName = getName();
			if (TYPE_TAG.equals(tagName)) {
				s.type = readText();
			} else if (SERVICE_ID_TAG.equals(tagName)) {
				s.id = readText();
			} else if (SERVICE_NAME_TAG.equals(tagName)) {
				s.name = readText();
			} else if (AUTO_JOURNAL_TAG.equals(tagName)) {
				s.serviceType = Boolean.parseBoolean(readText());
			} else if (SUB_TYPE.equals(tagName)) {
				s.subCategory = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, SERVICE_TAG);
		return s;
	}

	/**
	 * Every child is passed to parseService, which requires a Service tag; other element names are
	 * not skipped here.
	 */
	ArrayList<Service> parseServiceList() throws IOException {
		ArrayList<Service> list = new ArrayList<Service>();
		require(START_TAG, SERVICE_LIST_TAG);
		while (nextTag() == START_TAG)
			list.add(parseService());
		require(END_TAG, SERVICE_LIST_TAG);
		return list;
	}

	/**
	 * Same as parseServiceList, but for Action children, which supply only a name.
	 */
	ArrayList<Service> parseActionList() throws IOException {
		ArrayList<Service> list = new ArrayList<Service>();
		require(START_TAG, ACTION_LIST_TAG);
		while (nextTag() == START_TAG) {
			list.add(parseAction());
		}
		require(END_TAG, ACTION_LIST_TAG);
		return list;
	}

	/**
	 * Teams reuse the Department type, with TeamID stored as the GUID.
	 */
	Department parseTeam() throws IOException {
		Department team = new Department();
		require(START_TAG, TEAM_TAG);
		while (nextTag() == START_TAG) {
			String tagName = getName();
			if (TEAM_ID_TAG.equals(tagName)) {
				team.mGuid = readText();
			} else if (NAME_TAG.equals(tagName)) {
				team.mName = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, TEAM_TAG);
		return team;
	}

	/**
	 * PersonnelID must be the first child and is discarded; every later child must be a Team.
	 */
	Vector<Department> parseTeamList() throws IOException {
		Vector<Department> list = new Vector<Department>();
		require(START_TAG, TEAM_LIST_TAG);
		nextTextTag(PERSONNEL_ID_TAG);
		while (nextTag() == START_TAG)
			list.addElement(parseTeam());
		require(END_TAG, TEAM_LIST_TAG);
		return list;
	}

	/**
	 * Value must be the first child; its text is recorded on dataResponse when one is given. Each
	 * later child must be an Item.
	 */
	Vector<TesListItem> parseTesList(DataResponse dataResponse) throws Exception {

		require(START_TAG, TESLIST_TAG);
		Vector<TesListItem> list = new Vector<TesListItem>();
		String value = nextTextTag(VALUE_TAG);
		if (dataResponse != null)
			dataResponse.setValue(value);
		while (nextTag() == START_TAG) {
			list.addElement(parseTesListItem());
		}
		require(END_TAG, TESLIST_TAG);
		// The match is case-sensitive. For a service list the stored services are replaced by
		// deleting them all and then inserting the new ones.
		if (value.equals("SERVICELIST")) {
			ServiceInfoStorage storage = new ServiceInfoStorage();
			if (list.size()>0) { // keep the stored services when the list is empty
				storage.deleteAllServieInfo();
				storage.insertArrayServiceList(list);
			}
		}
		return list;
	}

	/**
	 * Fields missing from the item stay at their TesListItem defaults; unknown children are
	 * skipped.
	 */
	TesListItem parseTesListItem() throws Exception {
		TesListItem item = new TesListItem();
		require(START_TAG, ITEM_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (ID_TAG.equals(name)) {
				item.itemId = readText();
			} else if (TEXT_TAG.equals(name)) {
				item.itemText = readText();
			} else if (TYPE_TAG.equals(name)) {
				item.type = readText();
			} else if (AUTO_JOURNAL_TAG.equals(name)) {
				item.serviceType = Boolean.parseBoolean(readText());
			} else if (SUB_TYPE.equals(name)) {
				item.subCategory = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, ITEM_TAG);
		return item;
	}

	/**
	 * Every child must be a Note; the list keeps document order.
	 */
	Vector<NoteInfo> parseNoteList() throws Exception {
		Vector<NoteInfo> list = new Vector<NoteInfo>();
		require(START_TAG, CUSTOMER_NOTE_LIST);
		while (nextTag() == START_TAG) {
			list.add(pareNoteItem());
		}
		require(END_TAG, CUSTOMER_NOTE_LIST);
		return list;
	}

	/**
	 * Time goes through CalendarUtil.paresDateString, while Text and Personnel fill the
	 * description and the author name.
	 */
	NoteInfo pareNoteItem() throws Exception {
		NoteInfo item = new NoteInfo();
		require(START_TAG, NOTE_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (TIME_TAG.equals(name)) {
				String text = readText();
				item.date = CalendarUtil.paresDateString(text);
			} else if (TEXT_TAG.equals(name)) {
				item.description = readText();
			} else if (PERSONNEL_TAG.equals(name)) {
				item.name = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, NOTE_TAG);
		return item;
	}

	/**
	 * UserName must be the first child, and the tag after it must be UserInformation's end tag, so
	 * no further children are expected.
	 */
	String parseUser() throws Exception {
		require(START_TAG, USER_INFORMATION_TAG);
		String userName = nextTextTag(USER_NAME_TAG);
		nextTag();
		require(END_TAG, USER_INFORMATION_TAG);
		return userName;
	}

	/**
	 * Returns the user names in document order; an empty list gives an empty Vector.
	 */
	Vector<String> parseUserList() throws Exception {
		Vector<String> userList = new Vector<String>();
		require(START_TAG, USER_INFORMATION_LIST_TAG);
		while (nextTag() == START_TAG) {
			userList.addElement(parseUser());
		}
		require(END_TAG, USER_INFORMATION_LIST_TAG);
		return userList;
	}

	/**
	 * VisitName and VisitType both write v.name, so whichever comes later wins. ActionList fills
	 * plannedServices with name-only services.
	 */
	Visit parseVisit() throws Exception {
		Visit v = new Visit();
		require(START_TAG, VISIT_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				v.startTime = CalendarUtil.parseDate(readText());
			} else if (VISIT_NAME_TAG.equals(name)) {
				v.name = readText();
			} else if (VISIT_TYPE_TAG.equals(name)) {
				v.name = readText();
			} else if (DESCRIPTION_TAG.equals(name)) {
				v.description = readText();
			} else if (ACTION_LIST_TAG.equals(name)) {
				v.plannedServices = parseActionList();
			} else if (PERSONNEL_TAG.equals(getName())) {
				v.personnel = parsePersonnel();
			} else {
				skipTag();
			}
		}
		require(END_TAG, VISIT_TAG);
		return v;
	}

	/**
	 * Expects the reader on the list's start tag, which it does not check. The first child is
	 * either AlarmCode, which is discarded, or a PersonKey parsed into a throwaway consumer. Every
	 * later child must be a Visit. The list's end tag is left as the current tag for the caller's
	 * loop, without being checked.
	 */
	Vector<Visit> parseVisitList() throws Exception {
		Vector<Visit> visitList = new Vector<Visit>();
		nextTag();
		if (ALARM_CODE_TAG.equals(getName())) {
			readText(); // AlarmCode
		} else {
			parsePersonKey(new ServiceConsumer());
		}
		while (nextTag() == START_TAG) {
			visitList.addElement(parseVisit());
		}
		return visitList;
	}

	/**
	 * Consumes the list like parseVisitList but returns a text summary of the first visit only.
	 * The first line is the time as "HH:mm", a tab and the name. The next is five tabs, then first
	 * and last name. The phone follows on a third tab-indented line when it is not empty. An empty
	 * list yields the localized "value not available" resource text.
	 */
	private String parseVisitListString() throws Exception {
		String description = "";
		Vector<Visit> visitList = new Vector<Visit>();
		nextTag();
		if (ALARM_CODE_TAG.equals(getName())) {
			readText(); // AlarmCode
		} else {
			parsePersonKey(new ServiceConsumer());
		}
		while (nextTag() == START_TAG) {
			visitList.addElement(parseVisit());
		}
		if (visitList.size() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			description += sdf.format(visitList.get(0).startTime) + "\t";
			description += visitList.get(0).name + "\n";
			description += "\t\t\t\t\t" + visitList.get(0).personnel.firstName
					+ " " + visitList.get(0).personnel.lastName + "\n";
			if (!TextUtils.isEmpty(visitList.get(0).personnel.phoneNumber))
				description += "\t\t\t\t\t"
						+ visitList.get(0).personnel.phoneNumber;
		} else {
			description = (String) ApplicationState.getContext().getText(
					R.string.value_not_available);
		}
		return description;
	}

	/**
	 * Collects the Relative children, dropping any that parseRelative returned as null. Any
	 * exception makes the whole result null instead of a partial list.
	 */
	Vector<RelativeInfo> parseRelatives() {
		try {
			Vector<RelativeInfo> relatives = new Vector<RelativeInfo>();
			require(START_TAG, RELATIVES_TAG);
			while (nextTag() == START_TAG) {
				String name = getName();
				if (RELATIVE_TAG.equals(name)) {
					RelativeInfo realtivInfo = parseRelative();
					if (realtivInfo != null)
						relatives.add(realtivInfo);
				} else {
					EventLog.add("Skipping: " + name);
					skipTag();
				}
			}
			require(END_TAG, RELATIVES_TAG);
			return relatives;
		} catch (Exception e) {
			EventLog.add("parseRelatives() " + e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The start tag is checked outside the try, so a wrong element propagates to the caller.
	 * Failures after that are logged and give null.
	 */
	RelativeInfo parseRelative() throws IOException {
		require(START_TAG, RELATIVE_TAG);
		try {
			RelativeInfo realtive = new RelativeInfo();
			while (nextTag() == START_TAG) {
				String name = getName();
				if (NAME_TAG.equals(name))
					realtive.mName = readText();
				else if (NUMBER_TAG.equals(name))
					realtive.mPhoneNumber = readText();
				else {
					skipTag();
				}
			}
			require(END_TAG, RELATIVE_TAG);
			return realtive;
		} catch (Exception e) {
			EventLog.add("parseRelative() " + e);
			return null;
		}
	}

	/**
	 * Keeps the text of each Module child in order and skips other elements.
	 */
	Vector<String> parseModules() throws Exception {
		Vector<String> modules = new Vector<String>();
		require(START_TAG, MODULES_LIST_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (MODULE_TAG.equals(name)) {
				modules.add(readText());
			} else
				skipTag();
		}
		require(END_TAG, MODULES_LIST_TAG);
		return modules;
	}

	/**
	 * Keeps the text of each Role child in order and skips other elements.
	 */
	Vector<String> parseRoles() throws Exception {
		Vector<String> roles = new Vector<String>();
		require(START_TAG, ROLES_LIST_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (ROLE_TAG.equals(name)) {
				roles.add(readText());
			} else
				skipTag();
		}
		require(END_TAG, ROLES_LIST_TAG);
		return roles;
	}

	/**
	 * Fills a Department with its name, GUID, role and module lists, and the two alarm display
	 * flags; children may come in any order.
	 */
	Department parseDepartment() throws Exception {
		Department department = new Department();
		require(START_TAG, DEPARTMENT_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (NAME_TAG.equals(name)) {
				department.mName = readText();
			} else if (GUID_TAG.equals(name)) {
				department.mGuid = readText();
			} else if (ROLES_LIST_TAG.equals(name)) {
				department.mRoles = parseRoles();
			} else if (MODULES_LIST_TAG.equals(getName())) {
				department.mModules = parseModules();
			} else if (SHOW_ALARM_ACTION_TAG.equals(getName())) {
				department.mShowAlarmAction = Boolean.parseBoolean(readText());
			} else if (SHOW_ALARM_REASON_TAG.equals(getName())) {
				department.mShowAlarmReason = Boolean.parseBoolean(readText());
			} else {
				skipTag();
			}
		}
		require(END_TAG, DEPARTMENT_TAG);
		return department;
	}

	/**
	 * Only Department children are parsed; others are skipped, and an empty element gives an empty
	 * Vector.
	 */
	Vector<Department> parseDepartments() throws Exception {
		Vector<Department> deparments = new Vector<Department>();
		require(START_TAG, DEPARTMENTS_LIST_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DEPARTMENT_TAG.equals(name))
				deparments.add(parseDepartment());
			else
				skipTag();
		}
		require(END_TAG, DEPARTMENTS_LIST_TAG);
		return deparments;
	}

	/**
	 * Lets storage pull ServiceConsumer records one at a time from a shared parser that is
	 * positioned inside a PersonInfoList.
	 */
	public static class PersonInfoStream {
		SttXmlParser parser;

		public PersonInfoStream(SttXmlParser parser) {
			this.parser = parser;
		}

		/**
		 * Moves to the next tag and returns null at the first tag that is not a start tag,
		 * normally the list's end tag. Callers stop at that null, because another call would move
		 * the reader past the list's end.
		 */
		public ServiceConsumer getNextPersonInfo() throws IOException {
			if (parser.nextTag() == XmlReader.START_TAG)
				return parser.parsePersonInfo();
			return null;
		}
	}
}
