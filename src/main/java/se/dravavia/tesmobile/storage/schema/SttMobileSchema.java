/*
 * Gathers every table enum into one schema and prepares its SQL text once, at class
 * initialization. Each constant holds a table's name together with its column-name and column-type
 * arrays. The static block loops over values() to build four maps keyed by table name: the
 * constant itself, a create statement, a drop statement and a select of every column. Callers read
 * the three SQL maps through the static getters, so the statements reflect the column arrays as
 * they stood when this enum was first initialized.
 */
package se.dravavia.tesmobile.storage.schema;

import java.util.HashMap;
import java.util.Map;

public enum SttMobileSchema{
	/**
	 * Reading VisitInfoTable.COLUMNS first initializes that enum, so its arrays are already filled
	 * here. The constant stores that same array object, not a copy.
	 */
	VISIT_INFO(VisitInfoTable.TABLE_NAME, VisitInfoTable.COLUMNS, VisitInfoTable.COLUMNS_TYPE),
	LOCK_INFO(LockInfoTable.TABLE_NAME,LockInfoTable.COLUMNS,LockInfoTable.COLUMNS_TYPE),
	PERSON_INFO(PersonInfoTable.TABLE_NAME,PersonInfoTable.COLUMNS,PersonInfoTable.COLUMNS_TYPE),
	ALARM_INFO(AlarmInfoTable.TABLE_NAME,AlarmInfoTable.COLUMNS,AlarmInfoTable.COLUMNS_TYPE),
	NOTE_INFO(NoteInfoTable.TABLE_NAME,NoteInfoTable.COLUMNS,NoteInfoTable.COLUMNS_TYPE),
	SERVICE_INFO(ServiceInfoTable.TABLE_NAME,ServiceInfoTable.COLUMNS,ServiceInfoTable.COLUMNS_TYPE),
	COMMON_VISIT_INFO(CommonVisitTable.TABLE_NAME,CommonVisitTable.COLUMNS,CommonVisitTable.COLUMNS_TYPE),
	REGISTRATION_INFO(RegistrationTable.TABLE_NAME,RegistrationTable.COLUMNS,RegistrationTable.COLUMNS_TYPE);

	public static final String SCHEMA_NAME = "DbSchema";
	public final String TABLE_NAME;
	public final String[] TABLE_COLUM;
	public final String[] TABLE_COLUM_TYPE;

	private static final Map<String, SttMobileSchema> TABLE_BY_NAME;
	private static final Map<String, String> TABLE_CREATION_LIST;
	private static final Map<String, String> TABLE_DROP_LIST;
	private static final Map<String, String> TABLE_SELECT;

	static {
		TABLE_BY_NAME = new HashMap<String, SttMobileSchema>();
		TABLE_CREATION_LIST = new HashMap<String, String>();
		TABLE_DROP_LIST = new HashMap<String, String>();
		TABLE_SELECT = new HashMap<String, String>();
		for (final SttMobileSchema table:SttMobileSchema.values()){
			TABLE_BY_NAME.put(table.TABLE_NAME, table);
		}

		// Example for NOTE_INFO: "create table NOTE_INFO (_id integer primary key autoincrement ,
		// serverID text , ... , storedate integer ) ". The comma is only added before the last
		// column, never after it.
		for (final SttMobileSchema table: SttMobileSchema.values()){
			StringBuffer createTable = new StringBuffer();
			createTable.append("create table ");
			createTable.append(table.TABLE_NAME + " (");
			for (int c = 0; c < table.TABLE_COLUM.length; c++){
				createTable.append(table.TABLE_COLUM[c] + " ");
				createTable.append(table.TABLE_COLUM_TYPE[c] + " ");
				if (c < table.TABLE_COLUM.length - 1){
					createTable.append(", ");
				}
			}
			createTable.append(") ");
			TABLE_CREATION_LIST.put(table.TABLE_NAME, createTable.toString());
		}

		// Example output: "DROP TABLE IF EXISTS LOCK_INFO", which does not fail when the table is
		// absent.
		for (final SttMobileSchema table: SttMobileSchema.values()){
			StringBuffer dropTable = new StringBuffer();
			dropTable.append("DROP TABLE IF EXISTS ");
			dropTable.append(table.TABLE_NAME);
			TABLE_DROP_LIST.put(table.TABLE_NAME, dropTable.toString());
		}

		// Example for SERVICE_INFO: "select _id , serviceType , serviceID , name , type ,
		// subcategory , owner from SERVICE_INFO". The space left after the last column keeps
		// "from" separate.
		for (final SttMobileSchema table: SttMobileSchema.values()){
			StringBuffer searchTable = new StringBuffer();
			searchTable.append("select ");
			for (int c = 0; c < table.TABLE_COLUM.length; c++){
				searchTable.append(table.TABLE_COLUM[c] + " ");
				if (c < table.TABLE_COLUM.length - 1){
					searchTable.append(", ");
				}
			}
			searchTable.append("from ");
			searchTable.append(table.TABLE_NAME);
			TABLE_SELECT.put(table.TABLE_NAME, searchTable.toString());
		}
	}

	SttMobileSchema(String table_name, String[] tab_colum, String[] tab_colum_type) {
		this.TABLE_NAME = table_name;
		this.TABLE_COLUM = tab_colum;
		this.TABLE_COLUM_TYPE = tab_colum_type;
	}

	/**
	 * Returns the shared map itself, so any change a caller makes to it is seen by every later
	 * caller.
	 */
	public static Map<String, String> getTableCreationList(){
		return TABLE_CREATION_LIST;
	}

	public static Map<String, String> getDropList(){
		return TABLE_DROP_LIST;
	}

	public static Map<String, String> getTablesList(){
		return TABLE_SELECT;
	}

}
