/*
 * Describes the ALARM_INFO table. Each constant pairs a column name with the SQL type text used
 * when the table is created. When the enum is initialized, its static block copies the names and
 * types into the parallel COLUMNS and COLUMNS_TYPE arrays in declaration order, so index i in both
 * arrays belongs to the constant with ordinal i. SttMobileSchema reads TABLE_NAME and these two
 * arrays to build its create, drop and select statements.
 */
package se.dravavia.tesmobile.storage.schema;

public enum AlarmInfoTable {

	ID("_id", "integer primary key autoincrement"),
	PERSON_ID("person_id", "integer"),
	PERSON_SSN("person_ssn", "text"),
	PERSONNEL("personnel", "text"),
	DESCRIPTION("description","text"),
	/**
	 * The unique constraint makes the database reject a second row that carries an alarm number
	 * already stored.
	 */
	ALARM_NR("alarm_nr", "text unique"),
	STATUS("status", "text"),
	TIME_REGISTERED("time_registered", "integer"),
	TIME_ANSWERED("time_answered", "integer"),
	ALARM_CODE("alarm_code", "text"),
	VOICE_ALARM("voice_alarm", "integer"),
	TIME_CLOSED("time_closed", "integer"),
	MESSAGE("message", "text"),
	SENDER_ID("sender_id", "text"),
	SENDER_PORT("sender_port", "text"),
	SENDER_IP_ADDRESS("sender_ip_address", "text"),
	TIME_VISIT_STARTED("time_visit_started", "integer"),


	LATEST_ALARM_LIST("latest_alarm_list", "text"),
	NEXT_VISIT_LIST("next_visit_list", "text"),
	OWNER("owner","text"),
	OPERATOR("operator","text"),
	REASON_TEXT("reason_text","text"),
	DM80_CLIENT_INDEX("dm80_client_index","integer"),
	ALARM_STATE("alarm_state","integer"),
	PRIORITY("priority","integer"),
	COLOR("color","string"),
	REASON_ID("reason_ID","text"),
	PERFORMED_SERVICES("performed_service","text");

	public static String TABLE_NAME="ALARM_INFO";
	public static String[] COLUMNS = new String[AlarmInfoTable.values().length];
	public static String[] COLUMNS_TYPE = new String[AlarmInfoTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < AlarmInfoTable.values().length; c++){
			COLUMNS[c] = AlarmInfoTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < AlarmInfoTable.values().length; c++){
			COLUMNS_TYPE[c] = AlarmInfoTable.values()[c].COLUMN_TYPE;
		}
	}

	AlarmInfoTable(String column_name, String column_type) {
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
