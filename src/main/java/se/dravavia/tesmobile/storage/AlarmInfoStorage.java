/*
 * Saves Alarm objects as rows of a SQLite alarm table, tagged with the current user's name as
 * owner, and rebuilds them from query results. storeAlarmInfo builds an INSERT OR REPLACE
 * statement and runs insertAlarmInfo inside a transaction. insertAlarmInfo first upserts the
 * alarm's consumer through PersonInfoStorage, then flattens every field to text: dates become
 * epoch milliseconds, and lists become "##"/"@@"-delimited strings. getSimpleAlarmFromCursor
 * reverses that encoding and finds the consumer again by SSN or alarm code. Methods that open the
 * database through DatabaseManager close it in finally, while the cursor getters work on a
 * database the caller has opened.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import se.dravavia.tesmobile.alarm.Alarm;
import se.dravavia.tesmobile.data.LatestAlarm;
import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.dm80.Dm80ClientsCommunicator;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.schema.AlarmInfoTable;
import se.dravavia.tesmobile.storage.schema.VisitInfoTable;

public class AlarmInfoStorage extends Storage {
	private static final String TAG = VisitStorage.class.getSimpleName();
	/**
	 * Column name to text value for the row being written; it is kept between calls, and each
	 * insertAlarmInfo overwrites the keys it sets before binding.
	 */
	private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();
	
	private final Context mCtx;
	/**
	 * Value written to, and matched against, the owner column, so that queries only see rows
	 * stored under this user name.
	 */
	private final String owner;
	
	public AlarmInfoStorage(final Context ctx) {
		super();
		mCtx = ctx;
		
		// The logged-in user is preferred; getUser(ctx) is asked only when there is none or its
		// name is empty.
		User user = LoggedInUser.getInstance().user;
		
		if (user == null || TextUtils.isEmpty(user.name)) {
			user = getUser(ctx);
		}
		
		this.owner = user.name;
		dumpDataBase();
	}
	
	public void storeAlarmInfo(final Alarm alarmInfo) {
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
	
			StringBuilder sqlSb = new StringBuilder("INSERT OR REPLACE INTO "); 
			sqlSb.append(AlarmInfoTable.TABLE_NAME);
			sqlSb.append(" (");
			// subList(1, length) leaves out the first entry of COLUMNS; with four entries a,b,c,d
			// the statement becomes "INSERT OR REPLACE INTO <table> (b,c,d) values (?,?,?)", and
			// insertAlarmInfo binds over the same slice so values line up.
			List<String> cols = Arrays.asList(AlarmInfoTable.COLUMNS).subList(1, AlarmInfoTable.COLUMNS.length);
			sqlSb.append(TextUtils.join(",", cols));
			sqlSb.append(") values (");
			String[] wildCards = new String[cols.size()];
			for(int i = 0; i < wildCards.length; i++) {
				wildCards[i]="?";
			}
			sqlSb.append(TextUtils.join(",", wildCards));
			sqlSb.append(")");
	
			SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
			
			// The consumer upsert and the alarm insert share this transaction; if either throws,
			// setTransactionSuccessful is skipped and endTransaction rolls both back.
			db.beginTransaction();
			Log.i(TAG, "Started transaction");
			try {
				insertAlarmInfo(alarmInfo, insertStmt, db);
				db.setTransactionSuccessful();
			} finally {
				insertStmt.close();
				db.endTransaction();
				DatabaseManager.getInstance().closeDatabase();
				Log.i(TAG, "Ended transaction");
			}
		} catch (Exception e) {
			EventLog.addError("Failed to save alarm: "+e,e);
		}
		dumpDataBase();
	}

	/**
	 * Requires a.consumer to be non-null and insertStmt to be compiled with placeholders in
	 * COLUMNS order minus the first entry; db must be the same open database, inside the caller's
	 * transaction.
	 */
	public void insertAlarmInfo(final Alarm a, final SQLiteStatement insertStmt, final SQLiteDatabase db) {

		EventLog.add("Inserting/Updating Status message for alarmCode:" + a.alarmCode
				+ ", with status:" + a.status);
		PersonInfoStorage person = new PersonInfoStorage(mCtx);
		// The consumer is stamped with the alarm code and marked delete-protected before the
		// upsert; the returned person id is stored in PERSON_ID.
		a.consumer.alarmCode = a.alarmCode;
		a.consumer.deleteProtected = true;
		long id = person.updateServiceConsumer(a.consumer, db);
		EventLog.add("Created or found person with id: " + id);
		initialValues.put(AlarmInfoTable.PERSON_ID.getCOLUMN_NAME(), ""+id);
		initialValues.put(AlarmInfoTable.PERSON_SSN.getCOLUMN_NAME(), a.consumer.ssn);
		initialValues.put(AlarmInfoTable.PERSONNEL.getCOLUMN_NAME(), a.personnel);
		initialValues.put(AlarmInfoTable.DESCRIPTION.getCOLUMN_NAME(), a.description);
		initialValues.put(AlarmInfoTable.ALARM_NR.getCOLUMN_NAME(), a.alarmNr);
		initialValues.put(AlarmInfoTable.STATUS.getCOLUMN_NAME(), a.status);
		// A null date is written as "0"; getCursorDate reads that back as Date(0) (the epoch), not
		// as null.
		initialValues.put(AlarmInfoTable.TIME_REGISTERED.getCOLUMN_NAME(), (a.timeRegistered!=null?""+a.timeRegistered.getTime():"0"));
		initialValues.put(AlarmInfoTable.TIME_ANSWERED.getCOLUMN_NAME(), (a.timeAnswered!=null?""+a.timeAnswered.getTime():"0"));
		initialValues.put(AlarmInfoTable.ALARM_CODE.getCOLUMN_NAME(), a.alarmCode);
		initialValues.put(AlarmInfoTable.VOICE_ALARM.getCOLUMN_NAME(), a.voiceAlarm+"");
		initialValues.put(AlarmInfoTable.TIME_CLOSED.getCOLUMN_NAME(), (a.timeClosed!=null?""+a.timeClosed.getTime():"0"));
		initialValues.put(AlarmInfoTable.MESSAGE.getCOLUMN_NAME(), a.message);
		initialValues.put(AlarmInfoTable.SENDER_ID.getCOLUMN_NAME(), a.senderId);
		initialValues.put(AlarmInfoTable.SENDER_PORT.getCOLUMN_NAME(), a.senderPort);
		initialValues.put(AlarmInfoTable.SENDER_IP_ADDRESS.getCOLUMN_NAME(), a.senderIpAddress);
		initialValues.put(AlarmInfoTable.TIME_VISIT_STARTED.getCOLUMN_NAME(), (a.timeVisitStarted!=null?""+a.timeVisitStarted.getTime():"0"));
		initialValues.put(AlarmInfoTable.NEXT_VISIT_LIST.getCOLUMN_NAME(), a.nextVisitList);
		initialValues.put(AlarmInfoTable.OWNER.getCOLUMN_NAME(), owner);
		initialValues.put(AlarmInfoTable.OPERATOR.getCOLUMN_NAME(), a.mOperator);
		initialValues.put(AlarmInfoTable.REASON_TEXT.getCOLUMN_NAME(), a.reasonText);
		initialValues.put(AlarmInfoTable.REASON_ID.getCOLUMN_NAME(), a.reasonId);
		// The enum ordinal is stored, and getSimpleAlarmFromCursor indexes Dm80Index.values() with
		// it, so reordering that enum changes the meaning of existing rows.
		initialValues.put(AlarmInfoTable.DM80_CLIENT_INDEX.getCOLUMN_NAME(), a.getClientIndex().ordinal()+"");
		initialValues.put(AlarmInfoTable.ALARM_STATE.getCOLUMN_NAME(), a.alarmState+"");
		initialValues.put(AlarmInfoTable.PRIORITY.getCOLUMN_NAME(), a.priority+"");
		initialValues.put(AlarmInfoTable.COLOR.getCOLUMN_NAME(), a.alarmColor);
		
		// Entries are stored as "time##type##reason@@"
		if (a.latestAlarms != null) {
			StringBuilder latestAlarms = new StringBuilder();
			for (int pos = 0; pos < a.latestAlarms.size(); pos++) {
				LatestAlarm la = a.latestAlarms.get(pos);
				latestAlarms.append(		        
						(la.dateTime!=null?""+la.dateTime.getTime():"0")+"##"+
								la.alarmType+"##"+
								la.alarmReason+"@@"
						);
			}
			initialValues.put(AlarmInfoTable.LATEST_ALARM_LIST.getCOLUMN_NAME(), latestAlarms.toString());
		} else {
			initialValues.put(AlarmInfoTable.LATEST_ALARM_LIST.getCOLUMN_NAME(), "");
		}
		
		// Entries are stored as "id##name##type##serviceType##subCategory@@"
		if (a.performedServices!=null && a.performedServices.size() != 0) {
			StringBuilder performedServices = new StringBuilder();
			for (int pos = 0; pos < a.performedServices.size(); pos++) {
				Service s = a.performedServices.get(pos);

				performedServices.append(
						s.id+"##"+
								s.name+"##"+
								s.type+"##"+
								s.serviceType+"##"+
								s.subCategory+"@@"
						);
			}
			initialValues.put(AlarmInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), performedServices.toString());				
		} else {
			initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), "");
		}
		
		// Bind indexes of SQLiteStatement are 1-based, so i starts at 1 and follows the column
		// slice in order.
		insertStmt.clearBindings();
		int i = 1;
		List<String> cols = Arrays.asList(AlarmInfoTable.COLUMNS).subList(1, AlarmInfoTable.COLUMNS.length);
		for(String col: cols) {
			String initialValue = initialValues.get(col);
			// Columns with no map entry are bound as empty text, so every column receives a string
			// and none is left NULL.
			if (initialValue == null) {
				initialValue = "";
			}
			insertStmt.bindString(i++, initialValue);
		}
		insertStmt.executeInsert();
	}
	
	public void dumpDataBase() {
	}
	
	// Quotes the owner as an SQL string literal, doubling any single quotes
	private String quotedOwner() {
		// For example, an owner of a'b becomes 'a''b'; a null owner becomes the literal 'null'.
		return "'" + String.valueOf(this.owner).replace("'", "''") + "'";
	}
	
	/**
	 * statusSelectionArgs must supply exactly one value for the single "?"; the caller owns the
	 * returned cursor and must close it before closing db.
	 */
	public Cursor getAlarmsCursor(String[] statusSelectionArgs, final SQLiteDatabase db, final String orderBy) {
		String selection = AlarmInfoTable.STATUS.getCOLUMN_NAME() + " = ?  AND "+AlarmInfoTable.OWNER.getCOLUMN_NAME()+"="+quotedOwner();
		
		Cursor cursor = db.query(AlarmInfoTable.TABLE_NAME, null, selection, statusSelectionArgs, null,
				null, orderBy);		
		return cursor;
	}
	
	public Cursor getMonitoredAlarmsCursor(final SQLiteDatabase db) {
	    // These four strings serve both as the placeholder count and as the bound arguments, so
	    // both stay in step when one is added or removed.
	    String[] alarmStatus = new String[] {"Unhandled", "Completed", "Revoked", "Rejected"};

	    String rawQuery = "SELECT * FROM "+AlarmInfoTable.TABLE_NAME+" WHERE "+ AlarmInfoTable.STATUS.getCOLUMN_NAME() +" NOT IN ("+ makePlaceholders(alarmStatus.length) +") AND "+AlarmInfoTable.OWNER.getCOLUMN_NAME()+"="+quotedOwner()
	                        + "ORDER BY "+ AlarmInfoTable.TIME_ANSWERED.getCOLUMN_NAME()+" ASC";
	    
	    Cursor cursor = db.rawQuery(rawQuery, alarmStatus);
	    return cursor;
	}
	
	public void deleteOldEntries(Date dateTimeLimit) throws IOException{
		// A null or non-positive limit returns before the database is opened, so no closeDatabase
		// call is needed on that path.
		if (dateTimeLimit == null || dateTimeLimit.getTime() <= 0) {
			return;
		}
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Only rows that were registered before the limit and are in status Completed are
			// removed; the row count is logged.
			int count = db.delete(AlarmInfoTable.TABLE_NAME,AlarmInfoTable.TIME_REGISTERED.getCOLUMN_NAME()+"<"+dateTimeLimit.getTime()+" AND "+AlarmInfoTable.STATUS+"='"+"Completed"+"'", null);
			EventLog.add("AlarmInfoStorage: Removed "+count+" rows from db");
		} catch (SQLException e) {
			EventLog.addError("Failed to delete old alarms.",e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	/**
	 * Returns null when no row matches this alarm number for the current owner, or when reading
	 * fails; if several rows match, the first is used.
	 */
	public Alarm getAlarmByAlarmNr(String alarmnr) {
		Alarm alarm = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

			String selection = AlarmInfoTable.ALARM_NR.getCOLUMN_NAME() + " = ?  AND "+AlarmInfoTable.OWNER.getCOLUMN_NAME()+"= ?";	
			String[] whereArgs = new String[] { alarmnr, this.owner};
			c = db.query(AlarmInfoTable.TABLE_NAME, null, selection, whereArgs, null, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				alarm = getSimpleAlarmFromCursor(c, db);
			} 
		} catch (Exception e) {
			EventLog.addError("Failed to get alarm.", e);
		} finally {
			if (c!=null){
				c.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return alarm;
	}
	
	public void deleteAllAlarms() {
		try {
			EventLog.add("Removing all alarms...");
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// The where clause "1" is always true, so rows of every owner are removed, not only
			// this user's.
			db.delete(AlarmInfoTable.TABLE_NAME, "1", null); //db.delete(table, whereClause, whereArgs) whereClause - Specify null to delete all rows.
		} catch (Exception e) {
			EventLog.addError("Failed to delete all stored alarms.", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	
	/**
	 * Reads the row the cursor is already positioned on. It returns null only for an empty cursor.
	 * The integer columns must hold numeric text, as insertAlarmInfo writes them, or a
	 * NumberFormatException reaches the caller.
	 */
	public Alarm getSimpleAlarmFromCursor(final Cursor c, final SQLiteDatabase db) {
		Alarm alarm = null;
		if (c.getCount() > 0) {
			alarm = new Alarm();
			
			alarm.alarmCode = getCursorString(c, AlarmInfoTable.ALARM_CODE);
			alarm.personnel = getCursorString(c, AlarmInfoTable.PERSONNEL);
			alarm.description = getCursorString(c, AlarmInfoTable.DESCRIPTION);
			alarm.alarmNr = getCursorString(c, AlarmInfoTable.ALARM_NR);
			alarm.status = getCursorString(c, AlarmInfoTable.STATUS);
			alarm.timeRegistered = getCursorDate(c, AlarmInfoTable.TIME_REGISTERED);
			alarm.timeAnswered = getCursorDate(c, AlarmInfoTable.TIME_ANSWERED);
			alarm.voiceAlarm = "true".equals(getCursorString(c, AlarmInfoTable.VOICE_ALARM));
			alarm.timeClosed = getCursorDate(c, AlarmInfoTable.TIME_CLOSED);
			alarm.message = getCursorString(c, AlarmInfoTable.MESSAGE);
			alarm.senderId = getCursorString(c, AlarmInfoTable.SENDER_ID);
			alarm.senderPort = getCursorString(c, AlarmInfoTable.SENDER_PORT);
			alarm.senderIpAddress = getCursorString(c, AlarmInfoTable.SENDER_IP_ADDRESS);
			alarm.timeVisitStarted = getCursorDate(c, AlarmInfoTable.TIME_VISIT_STARTED);
			alarm.nextVisitList = getCursorString(c, AlarmInfoTable.NEXT_VISIT_LIST);			
			alarm.mOperator = getCursorString(c, AlarmInfoTable.OPERATOR);
			alarm.reasonText = getCursorString(c, AlarmInfoTable.REASON_TEXT);
			alarm.reasonId = getCursorString(c, AlarmInfoTable.REASON_ID);		
			alarm.setClientIndex(Dm80ClientsCommunicator.Dm80Index.values()[Integer.parseInt(getCursorString(c, AlarmInfoTable.DM80_CLIENT_INDEX))]);
			alarm.alarmState = Integer.parseInt(getCursorString(c, AlarmInfoTable.ALARM_STATE));
			alarm.priority = Integer.parseInt(getCursorString(c, AlarmInfoTable.PRIORITY));
			alarm.alarmColor = getCursorString(c, AlarmInfoTable.COLOR);
			
			PersonInfoStorage pis = new PersonInfoStorage(mCtx);
			String ssn = getCursorString(c, AlarmInfoTable.PERSON_SSN);
			Cursor c2 = pis.getPersonInfoCursorBySsn(ssn, db);
			// A non-empty SSN that finds a person wins; otherwise the lookup falls back to the
			// alarm code, and if that also finds nothing the consumer is left as the Alarm
			// constructor set it.
			if (ssn.length() > 0 && c2 != null && c2.moveToFirst()) {
				alarm.consumer = PersonInfoStorage.getPersonInfoFromCursor(c2);
				if (c2!=null) {
					c2.close();
				}
			} else {
				if (c2 != null) {
					c2.close();
				}
				c2 = pis.getPersonInfoCursorByAlarmCode(alarm.alarmCode, db);
				if (c2.moveToFirst()) {
					alarm.consumer = PersonInfoStorage.getPersonInfoFromCursor(c2);
				} else {
					EventLog.add("getSimpleAlarmFromCursor: Couldn't retrieve user");
				}
				if (c2!=null) {
					c2.close();
				}
			}
			
			String t = getCursorString(c, AlarmInfoTable.LATEST_ALARM_LIST);
			try{
				Vector<LatestAlarm> latestAlarms = new Vector<LatestAlarm>();
				// split drops trailing empty strings, so "1000##A##B@@2000##C@@" gives two
				// entries; the second gets reason "" through the index exception. A time that does
				// not parse becomes the current time.
				String[] splitted = t.split("@@");
				for (int i = 0; i<splitted.length;i++) {
					if (splitted[i].length() > 0) {
						String[] temp = splitted[i].split("##");
						if (temp.length>0){
							LatestAlarm la = new LatestAlarm();
							try{
								la.dateTime = new Date(Long.parseLong(temp[0]));
							} catch (Exception e) {
								EventLog.add("Error parsing LatestAlarm.dateTime");
								e.printStackTrace();
								la.dateTime = new Date();
							}

							try{
								la.alarmType = temp[1];
							} catch (Exception e) {la.alarmType = "";}

							try{
								la.alarmReason = temp[2];
							} catch (Exception e) {la.alarmReason = "";}
							latestAlarms.addElement(la);
						}
					}
				}
				alarm.latestAlarms = latestAlarms;
			}catch (Exception e){
				EventLog.add("getSimpleAlarmFromCursor:");
				e.printStackTrace();
			}

			t = getCursorString(c, AlarmInfoTable.PERFORMED_SERVICES);
			try{
				Vector<Service> performedServices = new Vector<Service>();
				String[] splitted = t.split("@@");
				for (int i = 0; i<splitted.length;i++) {
					if (splitted[i].length() > 0) {
						String[] temp = splitted[i].split("##");
						if (temp.length>0){
							Service service = new Service();
							service.id = temp[0];
							// Missing trailing fields keep Service's defaults; serviceType is true
							// only for the text "true", ignoring case.
							if(temp.length>=2)
								service.name = temp[1];
							if(temp.length>=3)
								service.type = temp[2];
							if(temp.length>=4)
								service.serviceType = Boolean.parseBoolean(temp[3]);
							if(temp.length>=5)
								service.subCategory = temp[4];
							performedServices.add(service);
						}
					}
				}
				alarm.performedServices = performedServices;
			}catch (Exception e){
				e.printStackTrace();
			}


		}
		return alarm;
	}

	
	public static String getCursorString(final Cursor c, AlarmInfoTable col) {
	    return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	  } 
	  /**
	   * Throws NumberFormatException for text that is not a number, such as an empty string.
	   */
	  public static Date getCursorDate(final Cursor c, AlarmInfoTable col) {
	    String s = getCursorString(c, col);
	    Long l = Long.parseLong(s);
	    Date d = new Date(l);
	    return d;
	  } 
	  public static boolean getCursorBoolean(final Cursor c, AlarmInfoTable col) {
	    // Only the stored integer 1 counts as true; every other value, 0 included, gives false.
	    int i = c.getInt(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	    return i == 1;
	  }
	  
	  /**
	   * For example, len 4 gives "?,?,?,?", whose 7 characters match the capacity 4*2-1; len below
	   * 1 throws.
	   */
	  private String makePlaceholders(int len) {
	    if (len < 1) {
	      throw new RuntimeException("No placeholders");
	    } else {
	      StringBuilder sb = new StringBuilder(len * 2 - 1);
	      sb.append("?");
	      for (int i = 1; i < len; i++) {
	        sb.append(",?");
	      }
	      return sb.toString();
	    }
	  }
}
