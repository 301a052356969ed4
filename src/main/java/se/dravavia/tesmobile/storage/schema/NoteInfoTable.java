/*
 * Describes the NOTE_INFO table's seven columns and their SQL types. At class initialization the
 * static block copies the names and types into COLUMNS and COLUMNS_TYPE, which share one index per
 * column. SttMobileSchema reads TABLE_NAME and both arrays to build the create, drop and select
 * statements.
 */
package se.dravavia.tesmobile.storage.schema;

public enum NoteInfoTable {
	ID("_id", "integer primary key autoincrement"),
	SERVERID("serverID", "text"),
	NAME("name", "text"),
	TIME("time", "text"),
	DESCRIPTION("description","text"),
	OWNER("owner", "text"),
	STORE_DATE("storedate", "integer");

	public static String TABLE_NAME="NOTE_INFO";
	public static String[] COLUMNS = new String[NoteInfoTable.values().length];
	public static String[] COLUMNS_TYPE = new String[NoteInfoTable.values().length];

	public String COLUMN_NAME;
	public String COLUMN_TYPE;

	static {
		for (int c = 0; c < NoteInfoTable.values().length; c++){
			COLUMNS[c] = NoteInfoTable.values()[c].COLUMN_NAME;
		}
		for (int c = 0; c < NoteInfoTable.values().length; c++){
			COLUMNS_TYPE[c] = NoteInfoTable.values()[c].COLUMN_TYPE;
		}
	}

	NoteInfoTable(String column_name, String column_type) {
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
