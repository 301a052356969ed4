/*
 * Defines the SERVICE_INFO table's columns and SQL types. The static block builds the
 * index-aligned COLUMNS and COLUMNS_TYPE arrays that SttMobileSchema reads.
 */
package se.dravavia.tesmobile.storage.schema;

public enum ServiceInfoTable {

	ID("_id", "integer primary key autoincrement"),
	/**
	 * The constant names are crossed with the column names here. TYPE maps to serviceType and
	 * SERVICETYPE maps to type, so follow COLUMN_NAME when writing queries.
	 */
	TYPE("serviceType", "text"),
	SERVICEID("serviceID", "text"),
	NAME("name", "text"),
	SERVICETYPE("type", "text"),
	SUBCATEGORY("subcategory","text"),
	OWNER("owner","text");

	public static String TABLE_NAME="SERVICE_INFO";
	public static String[] COLUMNS = new String[ServiceInfoTable.values().length];
	public static String[] COLUMNS_TYPE = new String[ServiceInfoTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < ServiceInfoTable.values().length; c++){
			COLUMNS[c] = ServiceInfoTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < ServiceInfoTable.values().length; c++){
			COLUMNS_TYPE[c] = ServiceInfoTable.values()[c].COLUMN_TYPE;
		}
	}

	ServiceInfoTable(String column_name, String column_type) {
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
