/*
 * Describes the REGISTRATION_INFO table as column name and SQL type pairs. The static block fills
 * COLUMNS and COLUMNS_TYPE in declaration order, and SttMobileSchema builds the table's create,
 * drop and select SQL from them.
 */
package se.dravavia.tesmobile.storage.schema;

public enum RegistrationTable {
	ID("_id", "integer primary key autoincrement"),
	/**
	 * The constant name differs from its column: PERSONAL_SERVER_ID is stored in server_id.
	 */
	PERSONAL_SERVER_ID("server_id","integer"),
	NAME("name", "text"),
	START_TIME("start_time", "integer"),
	END_TIME("end_time", "integer"),
	EVENT_TYPE("eventtype", "text"),
	TEAMID("teamid", "text"),
	VISIT_SERVER_ID("visit_server_id", "integer"),
	VISIT_INSTANCE_ID("visit_instance_id","integer"),
	OWNER("owner", "text");

	public static String TABLE_NAME="REGISTRATION_INFO";
	public static String[] COLUMNS = new String[RegistrationTable.values().length];
	public static String[] COLUMNS_TYPE = new String[RegistrationTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < RegistrationTable.values().length; c++){
			COLUMNS[c] = RegistrationTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < RegistrationTable.values().length; c++){
			COLUMNS_TYPE[c] = RegistrationTable.values()[c].COLUMN_TYPE;
		}
	}

	RegistrationTable(String column_name, String column_type) {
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
