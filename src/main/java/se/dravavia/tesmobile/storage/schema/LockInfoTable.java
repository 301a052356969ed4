/*
 * Lists the LOCK_INFO table's columns, each as a name and an SQL type. Its static block turns the
 * constants into the index-aligned COLUMNS and COLUMNS_TYPE arrays that SttMobileSchema uses to
 * generate SQL. Column order in that SQL follows the declaration order below.
 */
package se.dravavia.tesmobile.storage.schema;

public enum LockInfoTable {

	/**
	 * As an autoincrement integer primary key, _id is assigned by the database on insert when a
	 * row leaves it out.
	 */
	ID("_id", "integer primary key autoincrement"),
	ADDRESS("address","text"),
	KEY("key", "text"),
	DEVICE_NAME("device_name", "text"),
	DEVICE_TYPE("device_type", "integer"),
	VALID_FROM("valid_from", "text"),
	VALID_UNTIL("valid_until", "text"),
	BATTERY_STATUS("battery_status", "text"),
	OWNER("owner", "text"),
	INSTALLED_VERSION("installed_version", "text"),
	CHECKSUM_VERSION("checksum_version","integer"),
	BATTERY_LEVEL("battery_levle","integer"),
	BATTERY_HEALTH("battery_health","integer"),
	DESCRIPTION("description", "text"),
	SERIAL_NUMBER("serialNumber","text"),
	LOCK_HOLD_TIME("lock_hold_time", "integer"),
	ONGOING_INSTALLATION("ongoninginstallation", "integer"),
	PERSON_KEY_ID("personKeyId","text");

	public static String TABLE_NAME="LOCK_INFO";
	public static String[] COLUMNS = new String[LockInfoTable.values().length];
	public static String[] COLUMNS_TYPE = new String[LockInfoTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < LockInfoTable.values().length; c++){
			COLUMNS[c] = LockInfoTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < LockInfoTable.values().length; c++){
			COLUMNS_TYPE[c] = LockInfoTable.values()[c].COLUMN_TYPE;
		}
	}

	LockInfoTable(String column_name, String column_type) {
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
