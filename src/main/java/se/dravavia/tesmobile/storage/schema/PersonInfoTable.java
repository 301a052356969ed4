/*
 * Defines the PERSON_INFO table, one constant per column with its SQL type. The static block turns
 * the constants into parallel COLUMNS and COLUMNS_TYPE arrays in ordinal order. SttMobileSchema
 * then uses those arrays to generate this table's SQL.
 */
package se.dravavia.tesmobile.storage.schema;

public enum PersonInfoTable {
	ID("_id", "integer primary key autoincrement"),
	PERSON_KEY_ID("personKeyId","text"),
	ALARM_CODE("alarmCode", "text"),
	FIRST_NAME("firstName", "text"),
	LAST_NAME("lastName", "text"),
	SSN("ssn", "text"),
	ADDRESS("address", "text"),
	ZIP_CODE("zipCode", "text"),
	CITY("city","text"),
	DOOR_CODE("doorCode", "text"),
	KEY_INFO("keyInfo", "text"),
	PHONE_NO("phoneNo", "text"),
	IMPORTANT_NOTES("importantNotes", "text"),
	ROUTE_DESC("routeDescription", "text"),
	RFID("rfid", "text"),
	REMOVE_PROTECTED("remove_protected", "integer"),
	OWNER("owner","text"),
	DELETE_NAME("deletename","integer"),
	DELETE_DATE("deletedate", "integer"),
	MAIN_LOCK("mainlock","integer"),
	LOCK_VALUE("lockvalue","integer"),
	RELATIVES_INFO("relatives","text"),
	HAS_NOTES("hasNotes", "integer"),
	SHOW_ALLSERVICES("showAllServices", "integer"),
	/**
	 * A constant appended here goes last in both arrays, and so last in the generated create and
	 * select statements.
	 */
	GRANTED_SERVICES("grantedServices", "text");

	public static String TABLE_NAME="PERSON_INFO";
	public static String[] COLUMNS = new String[PersonInfoTable.values().length];
	public static String[] COLUMNS_TYPE = new String[PersonInfoTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < PersonInfoTable.values().length; c++){
			COLUMNS[c] = PersonInfoTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < PersonInfoTable.values().length; c++){
			COLUMNS_TYPE[c] = PersonInfoTable.values()[c].COLUMN_TYPE;
		}
	}

	PersonInfoTable(String column_name, String column_type) {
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
