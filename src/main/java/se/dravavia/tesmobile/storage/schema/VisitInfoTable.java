/*
 * Describes the VISIT_INFO table, whose constants pair each column name with its SQL type. The
 * static block copies them in declaration order into COLUMNS and COLUMNS_TYPE, so one index names
 * a column and its type. SttMobileSchema uses TABLE_NAME and both arrays to generate the table's
 * create, drop and select statements. This table has the most columns, and their order in the
 * generated SQL is exactly the order declared below.
 */
package se.dravavia.tesmobile.storage.schema;

public enum VisitInfoTable {
	ID("_id", "integer primary key autoincrement"),
	SERVER_ID("server_id", "integer"),
	PERSON_ID("person_id", "integer"),
	PERSON_SSN("person_ssn", "integer"),
	NAME("name", "text"),
	DESCRIPTION("description", "text"),
	START_TIME("start_time", "integer"),
	END_TIME("end_time", "integer"),
	EXPECTED_DURATION("expected_duration", "integer"),
	OPERATOR("operator", "text"),
	PLANNED_SERVICES("planned_services", "text"),
	STATUS("status", "integer"),
	NEXT_VISIT_DESCRIPTION("next_visit_description", "text"),
	NEXT_VISIT_ID("next_visit_id", "integer"),
	STARTED("started", "integer"),
	OWNER("owner", "text"),
	DOUBLE_VISIT_NAME("double_visit_name", "text"),
	DOUBLE_VISIT_PHONE("double_visit_phone", "text"),
	PERFORMED_SERVICES("performed_service","text"),
	EXCEPTION_GUID("exception_guid","text"),
	/**
	 * The constant names in this group differ from their stored columns. VISIT_LOCK is islocked,
	 * MAIN_LOCK is lockicon and SPECILA_NOTE is specialNotesVisit.
	 */
	VISIT_LOCK("islocked","integer"),
	OLD_TIME("old_time","integer"),

	/**
	 * These columns reuse the column names found in PersonInfoTable (alarmCode, firstName, address
	 * and so on), but as columns of VISIT_INFO.
	 */
	ALARM_CODE("alarmCode", "text"),
	FIRST_NAME("firstName", "text"),
	LAST_NAME("lastName", "text"),
	ADDRESS("address", "text"),
	ZIP_CODE("zipCode", "text"),
	CITY("city", "text"),
	DOOR_CODE("doorCode", "text"),
	KEY_INFO("keyInfo", "text"),
	PHONE_NO("phoneNo", "text"),
	IMPORTANT_NOTES("importantNotes", "text"),
	ROUTE_DESC("routeDescription", "text"),
	RFID("rfid", "text"),
	TRAVELMODE("travelMode", "text"),
	MAIN_LOCK("lockicon","integer"),
	MAIN_LOCKVALUE("mainlockvalue","integer"),
	SPECILA_NOTE("specialNotesVisit", "text"),
	INSTANCE_ID("instance_id", "integer"),
	PERSON_SERVER_ID("person_server_id", "integer");

	public static String TABLE_NAME="VISIT_INFO";
	public static String[] COLUMNS = new String[VisitInfoTable.values().length];
	public static String[] COLUMNS_TYPE = new String[VisitInfoTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < VisitInfoTable.values().length; c++){
			COLUMNS[c] = VisitInfoTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < VisitInfoTable.values().length; c++){
			COLUMNS_TYPE[c] = VisitInfoTable.values()[c].COLUMN_TYPE;
		}
	}

	VisitInfoTable(String column_name, String column_type) {
		this.COLUMN_NAME = column_name;
		this.COLUMN_TYPE = column_type;
	}

	public String getCOLUMN_TYPE() {
		return COLUMN_TYPE;
	}

	public String getCOLUMN_NAME() {
		return COLUMN_NAME;
	}

}
