/*
 * Defines the COMMON_VISIT_INFO table as column name and SQL type pairs. The static block fills
 * COLUMNS and COLUMNS_TYPE in declaration order, so index i in both arrays describes the same
 * column. SttMobileSchema builds this table's SQL from them.
 */
package se.dravavia.tesmobile.storage.schema;

public enum CommonVisitTable {
	ID("_id", "integer primary key autoincrement"),
	SERVER_ID("server_id", "integer"),
	NAME("name","text"),
	START_TIME("start_time", "integer"),
	END_TIME("end_time", "integer"),
	OPERATOR("operator", "text"),
	STATUS("status", "integer"),
	STARTED("started", "integer"),
	OWNER("owner", "text"),
	PERFORMED_SERVICES("performed_service","text"),
	EXCEPTION_GUID("exception_guid","text"),
	PATIENS("patiens","text"),
	DESCRIPTION("description","text");

	public static String TABLE_NAME="COMMON_VISIT_INFO";
	public static String[] COLUMNS = new String[CommonVisitTable.values().length];
	public static String[] COLUMNS_TYPE = new String[CommonVisitTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < CommonVisitTable.values().length; c++){
			COLUMNS[c] = CommonVisitTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < CommonVisitTable.values().length; c++){
			COLUMNS_TYPE[c] = CommonVisitTable.values()[c].COLUMN_TYPE;
		}
	}

	CommonVisitTable(String column_name, String column_type) {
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
