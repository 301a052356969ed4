/*
 * Stores notes in the SQLite table described by NoteInfoTable, scoping inserts and lookups to an
 * owner name fixed at construction. Each method borrows the database from the shared
 * DatabaseManager and returns it with closeDatabase. For reads, the caller opens the database and
 * passes it to getNoteInfoByServerId, and getVectorNoteInfoFromCursor later closes both the cursor
 * and the database. Rows carry their insert time in milliseconds, which deleteOldEntries compares
 * against a cutoff.
 */
package se.dravavia.tesmobile.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import se.dravavia.tesmobile.data.NoteInfo;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.schema.NoteInfoTable;
import se.dravavia.tesmobile.util.CalendarUtil;

public class NoteInfoStorage extends Storage{
	private final Context mCtx;
	private final String owner;
	
	public NoteInfoStorage(Context ctx){
		mCtx = ctx;
		User user = LoggedInUser.getInstance().user;
		// Falls back to the user from getUser when no logged-in user with a non-empty name exists;
		// the owner name then stays fixed for this instance.
		if(user == null || TextUtils.isEmpty(user.name))
			user = getUser(mCtx);
		owner = user.name;
	}

	public void insertNoteInfo(NoteInfo noteInfo, String workPlaceId) throws IOException{
		String value;

		EventLog.add("insert note info");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement insertStmt;
		
		String completeInsertStatement;
		value = NoteInfoTable.TABLE_NAME;
		// The first entry of COLUMNS is left out of the insert, so the six placeholders below must
		// match the remaining columns in number and order.
		List<String> cols = Arrays.asList(NoteInfoTable.COLUMNS).subList(1, NoteInfoTable.COLUMNS.length);
		value += " (" + TextUtils.join(",", cols) + ") VALUES (";

		// With INSERT OR REPLACE, a row that violates a uniqueness constraint replaces the
		// existing row instead of failing.
		completeInsertStatement = ("INSERT OR REPLACE INTO " + value);

		// Values are bound as text: server id, name, date, description, owner, store time
		completeInsertStatement += "?,?,?,?,?,?";
				
		completeInsertStatement += ")";
		insertStmt = db.compileStatement(completeInsertStatement);
		insertStmt.bindString(1, String.valueOf(workPlaceId));
		// String.valueOf turns a null field into the text "null" rather than binding SQL NULL.
		insertStmt.bindString(2, String.valueOf(noteInfo.name));
		insertStmt.bindString(3, String.valueOf(noteInfo.date));
		insertStmt.bindString(4, String.valueOf(noteInfo.description));
		insertStmt.bindString(5, String.valueOf(owner));
		insertStmt.bindString(6, String.valueOf(CalendarUtil.getTime().getTime()));

		db.beginTransaction();
		try{
			insertStmt.executeInsert();
			db.setTransactionSuccessful();
		}finally{
			insertStmt.close();
			db.endTransaction();
			// The finally block returns the database to DatabaseManager even if the insert throws.
			DatabaseManager.getInstance().closeDatabase();
		}

	}
	
	public Cursor getNoteInfoByServerId(String workPlaceId, SQLiteDatabase db) {
		String[] validColumns = new String[]{
				NoteInfoTable.NAME.getCOLUMN_NAME(),
				NoteInfoTable.TIME.getCOLUMN_NAME(),
				NoteInfoTable.DESCRIPTION.getCOLUMN_NAME(),
				NoteInfoTable.STORE_DATE.getCOLUMN_NAME(),
		};
		StringBuilder buff = new StringBuilder();
		buff.append("SELECT ");

		int i;
		for(i = 0; i < validColumns.length; i++){
			buff.append(validColumns[i]);
			if(i < validColumns.length - 1)
				buff.append(",");
		}

		buff.append(" FROM ");
		buff.append(NoteInfoTable.TABLE_NAME);
		buff.append(" WHERE " + NoteInfoTable.SERVERID.COLUMN_NAME + "=?");
		buff.append(" AND " + NoteInfoTable.OWNER.COLUMN_NAME + "=?");

		Cursor c = db.rawQuery(buff.toString(),
				new String[]{String.valueOf(workPlaceId), String.valueOf(owner)});
		// No matching rows yields null rather than an empty cursor, so callers must null-check; a
		// non-null cursor belongs to the caller.
		if(c.getCount() == 0){
			c.close();
			c = null;
		}
		return c;
	}
	
	public static Vector<NoteInfo> getVectorNoteInfoFromCursor(Cursor c){
		Vector<NoteInfo> v = null;
		try{
			// A null cursor makes getNoteInfos throw, which is caught and logged, leaving v null.
			v = getNoteInfos(c);
		}catch (Exception e) {
				EventLog.add("getVectorNoteInfoFromCursor:" +e.getMessage());
				EventLog.add("" + e.getStackTrace());
		}
		finally{
			EventLog.add("getVectorNoteInfoFromCursor Close cursor");
			if (c != null){
				c.close();
				// This closeDatabase pairs with the openDatabase the caller made before
				// getNoteInfoByServerId, so it runs only when a cursor was passed.
				DatabaseManager.getInstance().closeDatabase();
			}
		}
		
		if (v != null)
			if (v.size() <= 0){
				EventLog.add("Number of Notes: 0");
				v = null;
			}
			else {
				EventLog.add("Number of Notes: " + v.size());
			}
		return v;
	}
	
	private static Vector<NoteInfo> getNoteInfos(Cursor c){
		
		Vector<NoteInfo> v = new Vector<NoteInfo>();
		NoteInfo noteInfo;
		
		if(c.getCount() > 0){
			c.moveToFirst();
			while(!c.isAfterLast()){
				noteInfo = new NoteInfo();
				
				noteInfo.name = getCursorString(c, NoteInfoTable.NAME);
				noteInfo.date = getCursorString(c, NoteInfoTable.TIME);
				noteInfo.description = getCursorString(c, NoteInfoTable.DESCRIPTION);
				
				v.add(noteInfo);
				c.moveToNext();
			}
		}else{
			c.close();
			return null;
		}
		return v;
	}
	
	public static String getCursorString(Cursor c, NoteInfoTable col){
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
	}
	
	public void deleteAllNoteInfo(){
		try{
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// A where clause of "1" matches every row, so the whole table is cleared for all
			// owners.
			db.delete(NoteInfoTable.TABLE_NAME, "1", null);
		}catch (SQLException e) {
			
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	public void delete(String serverid){
		try{
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String clause = NoteInfoTable.SERVERID.getCOLUMN_NAME() + "=?";
			// Deletes by server id with no owner condition, so rows of every owner with that id
			// are removed.
			int rowCount = db.delete(NoteInfoTable.TABLE_NAME, clause,
					new String[]{String.valueOf(serverid)});
			EventLog.add("deleteAllEnteriesSetToDeleted: Removed " + rowCount +
					" rows from db");
		}catch (SQLException e) {
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}
	
	public void deleteOldEntries(Date dateTimeLimit){
		// A null or non-positive cutoff deletes nothing.
		if (dateTimeLimit == null
			|| dateTimeLimit.getTime() <= 0){
			return;
		}
		
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			int rowCount = db.delete(NoteInfoTable.TABLE_NAME,
									NoteInfoTable.STORE_DATE.COLUMN_NAME + "<" + dateTimeLimit.getTime(),
									null);
			EventLog.add("VisitStorage: Removed " + rowCount + " rows from db");
		} catch (SQLException e) {
			EventLog.addError("Failed to delete old visits.", e);
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}
}
