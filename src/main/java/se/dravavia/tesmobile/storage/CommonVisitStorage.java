/*
 * Stores CommonVisit objects in the SQLite visit table through the shared DatabaseManager.
 * storeVisit compiles a positional INSERT and passes it to insertVisitInfo. That method binds a
 * new row, or, for a visit that already has an id, updates the row with that id. Lists of services
 * and consumers are flattened into text, with "##" between fields and "@@" after each item;
 * getSimpleVisitFromCursor splits that text back apart. The owner fixed at construction is written
 * into each row and filters the queries.
 */
package se.dravavia.tesmobile.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.schema.CommonVisitTable;
import se.dravavia.tesmobile.visit.CommonVisit;

public class CommonVisitStorage extends Storage{
    private static final String TAG = CommonVisitStorage.class.getSimpleName();
	private final Context mCtx;
	/**
	 * Reused by every insert. Each insert overwrites the same keys, and the bind loop reads the
	 * values by column name.
	 */
	private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();
	private String owner;

	/**
	 * Takes the owner from the logged-in user. If that user is missing or has an empty name, it
	 * falls back to getUser, read once here.
	 */
	public CommonVisitStorage(Context ctx){
		mCtx = ctx;
		User user = LoggedInUser.getInstance().user;
		if(user == null || TextUtils.isEmpty(user.name)){
			user = getUser(mCtx);
		}

		owner = user.name;
	}

	/**
	 * A negative id means the visit is not yet stored. In that case it is bound into insertStmt,
	 * which must have one ? per column after the first, and v.id receives the new row id.
	 * Otherwise the matching row is updated on a connection that this method opens and closes
	 * itself.
	 */
	public void insertVisitInfo(CommonVisit v, SQLiteStatement insertStmt){
		if (v.id < 0) {
            ///////////////////////////////////////////
            // INSERT
            // Insert a new visit
            ////////////////////////////////////////////////
            
            // Create a set of the entries you want to insert, like a HashMap where key is the column name and the value is the value to insert for that column name.
            
            initialValues.put(CommonVisitTable.SERVER_ID.getCOLUMN_NAME(), v.serverId);
            initialValues.put(CommonVisitTable.NAME.getCOLUMN_NAME(),v.name);
            // A null time is stored as "0", and getCursorDate turns "0" back into null. A Date of
            // 1500 ms is stored as "1500".
            initialValues.put(CommonVisitTable.START_TIME.getCOLUMN_NAME(),
                                      ((v.startTime == null) ? "0" : v.startTime.getTime() + ""));
            initialValues.put(CommonVisitTable.END_TIME.getCOLUMN_NAME(),
                                      ((v.endTime == null) ? "0" : v.endTime.getTime() + ""));
            initialValues.put(CommonVisitTable.OPERATOR.getCOLUMN_NAME(), v.operator);
            initialValues.put(CommonVisitTable.OWNER.getCOLUMN_NAME(), owner);
            initialValues.put(CommonVisitTable.EXCEPTION_GUID.getCOLUMN_NAME(), v.exceptionGuid);
            initialValues.put(CommonVisitTable.DESCRIPTION.getCOLUMN_NAME(), v.description);

            if (v.performedServices != null && v.performedServices.size() != 0) {
                StringBuilder performedServices = new StringBuilder();
                for (int pos = 0; pos < v.performedServices.size(); pos++) {
                    Service s = v.performedServices.get(pos);
                    // Each service becomes id##name##type@@. Services 7/Wash/A and 8/Meal/B give
                    // "7##Wash##A@@8##Meal##B@@".
                    performedServices.append(s.id + "##" + s.name + "##" + s.type + "@@");
                }
                initialValues.put(CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(), performedServices.toString());       
            } else {
                initialValues.put(CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(), "");
            }


            if ((v.patiensArray != null) && v.patiensArray.size() != 0) {
                StringBuilder consumers = new StringBuilder();
                for (int pos = 0; pos < v.patiensArray.size(); pos++) {
                    ServiceConsumer s = v.patiensArray.get(pos);
                    // Each consumer becomes id##personKeyId##ssn@@. On read, only the personKeyId
                    // field is used.
                    consumers.append(s.id + "##" + s.personKeyId + "##" + s.ssn + "@@");
                }
                initialValues.put(CommonVisitTable.PATIENS.getCOLUMN_NAME(), consumers.toString());
            } else {
                initialValues.put(CommonVisitTable.PATIENS.getCOLUMN_NAME(), "");
            }

            // Stored as the text "1" or "0". getCursorBoolean reads it back through getInt.
            if (v.started) {
                    initialValues.put(CommonVisitTable.STARTED.getCOLUMN_NAME(), "1");
                    } else {
                            initialValues.put(CommonVisitTable.STARTED.getCOLUMN_NAME(), "0");
                            }
            initialValues.put(CommonVisitTable.STATUS.getCOLUMN_NAME(),v.status + "");

            // Insert the row into your table
            insertStmt.clearBindings();
            int i = 1;
            
            // Skips the first entry of COLUMNS and binds by position from 1, so the order must
            // match the column list in storeVisit. With five COLUMNS, indexes 1 to 4 are bound. A
            // column with no value in the map is bound as an empty string.
            List<String> cols = Arrays.asList(CommonVisitTable.COLUMNS).subList(1, CommonVisitTable.COLUMNS.length);
            for(String col : cols){
            	String initialValue = initialValues.get(col);
            	insertStmt.bindString(
            			i, 
            			( initialValue == null ?
            					"" :
            						initialValue ));
            	i++;
            }
            v.id = insertStmt.executeInsert();
        } 
        else {
            ///////////////////////////////////////////
            // UPDATE STATUS
            // Update the status
            // ////////////////////////////////////////////////
            EventLog.add("Update status to " + v.status + " for id " + v.id);

            // A local ContentValues that shadows the shared map, so the update does not touch the
            // values kept for inserts.
            ContentValues initialValues = new ContentValues();
            
            initialValues.put(CommonVisitTable.SERVER_ID.getCOLUMN_NAME(), v.serverId);
            initialValues.put(CommonVisitTable.NAME.getCOLUMN_NAME(),v.name);
            initialValues.put(CommonVisitTable.START_TIME.getCOLUMN_NAME(), ((v.startTime == null) ? "0" : v.startTime.getTime() + ""));
            initialValues.put(CommonVisitTable.END_TIME.getCOLUMN_NAME(), ((v.endTime == null) ? "0" : + v.endTime.getTime() + ""));
            initialValues.put(CommonVisitTable.OPERATOR.getCOLUMN_NAME(),v.operator);
            initialValues.put(CommonVisitTable.OWNER.getCOLUMN_NAME(), owner);
            initialValues.put(CommonVisitTable.EXCEPTION_GUID.getCOLUMN_NAME(), v.exceptionGuid);
            initialValues.put(CommonVisitTable.DESCRIPTION.getCOLUMN_NAME(), v.description);
                        
            // Here STARTED is written as an integer, not as text. Both forms read back as true
            // only for 1.
            if (v.started) {
                initialValues.put(CommonVisitTable.STARTED.getCOLUMN_NAME(), 1);
                } 
            else {
                initialValues.put(CommonVisitTable.STARTED.getCOLUMN_NAME(), 0);
                }

            if (v.performedServices != null && v.performedServices.size() != 0) {
                StringBuilder performedServices = new StringBuilder();
                for (int pos = 0; pos < v.performedServices.size(); pos++) {
                    Service s = v.performedServices.get(pos);
                    performedServices.append(s.id + "##" + s.name + "##" + s.type + "@@");
                }
                initialValues.put(CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(), performedServices.toString());       
            } else {
                initialValues.put(CommonVisitTable.PERFORMED_SERVICES.getCOLUMN_NAME(), "");
            }


            if ((v.patiensArray != null) && v.patiensArray.size() != 0) {
                StringBuilder consumers = new StringBuilder();
                for (int pos = 0; pos < v.patiensArray.size(); pos++) {
                    ServiceConsumer s = v.patiensArray.get(pos);
                    // Null consumers are skipped in this branch only.
                    if (s != null)
                    consumers.append(s.id + "##" + s.personKeyId + "##" + s.ssn
                                             + "@@");
                }
                initialValues.put(CommonVisitTable.PATIENS.getCOLUMN_NAME(), consumers.toString());        
            } 
            else {
            	initialValues.put(CommonVisitTable.PATIENS.getCOLUMN_NAME(), "");
            }

        	initialValues.put(CommonVisitTable.STATUS.getCOLUMN_NAME(),v.status + "");

        	// Matches the row by its numeric id, built directly into the where clause.
        	String s = CommonVisitTable.ID.COLUMN_NAME + "=" + v.id;
        	
            int res = DatabaseManager.getInstance().openDatabase().update(CommonVisitTable.TABLE_NAME, initialValues, s + "", null);
            DatabaseManager.getInstance().closeDatabase();
            // An update that touches no row is only logged; the caller is not told.
            if (res <= 0) {
                EventLog.add("insertVisitInfo: No row updated for id: " + v.id);
            }
        }
    }
	
	public void dumpDataBase(){
	}

	/**
	 * Builds "INSERT INTO table (col2,...,colN) values (?,...,?)" from the same column sublist
	 * that insertVisitInfo binds. With five COLUMNS it lists four names and four ?. Any exception
	 * is logged and not rethrown.
	 */
	public void storeVisit(CommonVisit visit){
		try{
			//store the visit
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

			StringBuilder sqlSb = new StringBuilder();
			sqlSb.append("INSERT INTO ");
			sqlSb.append(CommonVisitTable.TABLE_NAME);
			sqlSb.append(" (");
			List<String> cols = Arrays.asList(CommonVisitTable.COLUMNS).subList(1, CommonVisitTable.COLUMNS.length);
			sqlSb.append(TextUtils.join(",", cols));
			sqlSb.append(") values (");
			String[] wildCards = new String[cols.size()];
			
			for ( int i=0 ; i < wildCards.length ; i++){
				wildCards[i] = "?";
			}
			
			sqlSb.append(TextUtils.join(",", wildCards));
			sqlSb.append(")");
			SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());

			// The insert runs inside a transaction. If insertVisitInfo throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back.
			db.beginTransaction();
			EventLog.add("Started transaction STORE Visit");

			try {
				insertVisitInfo(visit, insertStmt);
				db.setTransactionSuccessful();
			} finally {
				// Closes the statement, ends the transaction and releases the connection, whether
				// or not the insert succeeded.
				insertStmt.close();
				db.endTransaction();
				DatabaseManager.getInstance().closeDatabase();
			}
		}catch(Exception e){
			EventLog.addError("Failed to save visit", e);
		}
	}

	/**
	 * Does nothing for a null or non-positive limit. Otherwise it deletes every row with status 0,
	 * and rows with status 3 whose stored end time in ms is below the limit. With a limit of 5000,
	 * a status-3 row ending at 4000 is removed and one ending at 6000 is kept.
	 */
	public void deleteOldEntries(Date dateTimeLimit){
		if(dateTimeLimit == null || dateTimeLimit.getTime() <= 0){
			return;
		}

		try
		{
			int count = DatabaseManager.getInstance().openDatabase().
			delete(
					CommonVisitTable.TABLE_NAME,
					CommonVisitTable.STATUS.COLUMN_NAME + "=" + 0 + " OR " +
					"(" + CommonVisitTable.STATUS.COLUMN_NAME + "=" + 3 + " AND " + 
						CommonVisitTable.END_TIME.COLUMN_NAME + "<" + dateTimeLimit.getTime() + 
					")", 
					null);
			// Only SQLException is caught here. In every case, the finally block releases the
			// connection.
			EventLog.add("VisitStorage: Removed " + count + " rows from db");
		}catch(SQLException ex){
			EventLog.addError("Failed to delete old visits.", ex);
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	public void deleteAllVisits(){
		try
		{
			// The where clause "1" matches every row, so the table is emptied.
			DatabaseManager.getInstance().openDatabase().delete(CommonVisitTable.TABLE_NAME, "1", null);
		}catch(SQLException ex){
			Log.d(TAG, "Failed to delete lock info. " + ex.getMessage());
		}finally{
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	public void deleteAllVisitsExceptOngoing(){
		try {
			// Logs how many rows were removed. An SQL error is logged at debug level and
			// swallowed.
			int size =DatabaseManager.getInstance().openDatabase().delete(CommonVisitTable.TABLE_NAME, CommonVisitTable.STATUS + "<>1", null);
			EventLog.add("deleteAllVisitsExceptOngoing size: " + size);
		} catch (SQLException ex) {
			Log.d(TAG, "Failed to delete lock info. " + ex.getMessage());
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	public void deleteAllInactiveVisit() {
		try {
			// Logs the number of rows removed under the same message text as the method above.
			int size = DatabaseManager
					.getInstance()
					.openDatabase()
					.delete(CommonVisitTable.TABLE_NAME,
							CommonVisitTable.STATUS + "=0",
							null);
			EventLog.add("deleteAllVisitsExceptOngoing size: " + size);
		} catch (SQLException ex) {
			Log.d(TAG, "Failed to delete lock info. " + ex.getMessage());
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	// Appends the owner as the last selection argument
	private String[] withOwner(String[] args) {
		// Example: {"1","3"} becomes {"1","3",owner}, and null becomes {owner}. The owner always
		// fills the last ? of the selection.
		int count = (args == null) ? 0 : args.length;
		String[] result = new String[count + 1];
		if (args != null) {
			System.arraycopy(args, 0, result, 0, count);
		}
		result[count] = owner;
		return result;
	}
	
	/**
	 * Builds one "status = ?" per argument, joined by OR, plus an owner test. Two arguments give
	 * "(status = ? OR status = ?) AND owner=?". The caller supplies db and must close the returned
	 * cursor; the array must be non-null.
	 */
	public Cursor getVisitsWithStatus(String[] statusSelectionArgs, SQLiteDatabase db) {

		String selection = "(";
		for(int i = 0; i < statusSelectionArgs.length; i++){
			if(i > 0){
				selection += " OR ";
			}
			selection += CommonVisitTable.STATUS.getCOLUMN_NAME() + " = ?";
		}

		selection += ") AND " + CommonVisitTable.OWNER.getCOLUMN_NAME() + "=?";

		return db.query(CommonVisitTable.TABLE_NAME, null, selection, withOwner(statusSelectionArgs),
                        null, null,
                        CommonVisitTable.START_TIME + " DESC");
	}

	/**
	 * The selection has a single status ?, so exactly one status argument is expected before the
	 * appended owner.
	 */
	public Cursor getFinishedVisits(String[] statusSelectionArgs, SQLiteDatabase db) {
		String selection =  CommonVisitTable.STATUS.getCOLUMN_NAME() + " = ?  AND " 
		                    + CommonVisitTable.OWNER.getCOLUMN_NAME() + "=?"; 

		return db.query(CommonVisitTable.TABLE_NAME, null, selection, withOwner(statusSelectionArgs), null,
                        null, CommonVisitTable.END_TIME + " DESC");

	}
	
	/**
	 * Reads the cursor's current row, which the caller must already have positioned. Returns null
	 * when the cursor is empty. Consumers are looked up through the caller's db, so it must still
	 * be open.
	 */
	public CommonVisit getSimpleVisitFromCursor(Cursor c, SQLiteDatabase db) {
        CommonVisit visit = null;
        if (c.getCount() > 0) {
            visit = new CommonVisit();
            visit.serverId = getCursorString(c, CommonVisitTable.SERVER_ID);
            visit.name = getCursorString(c, CommonVisitTable.NAME);

	    // Convert start date from String to Date object
	    visit.startTime = getCursorDate(c, CommonVisitTable.START_TIME);

	    // Get end date | NULL for ongoing visit
	    visit.endTime = getCursorDate(c, CommonVisitTable.END_TIME);

            // Status and id are parsed from text. A non-numeric value throws out of this method,
            // since these lines are not inside a try.
            visit.status =
		Integer.parseInt(getCursorString(c, CommonVisitTable.STATUS));
            visit.operator = getCursorString(c, CommonVisitTable.OPERATOR);
            visit.id = Long.parseLong(getCursorString(c, CommonVisitTable.ID));
            visit.started = getCursorBoolean(c, CommonVisitTable.STARTED);
            visit.owner = getCursorString(c, CommonVisitTable.OWNER);
            visit.exceptionGuid = getCursorString(c, CommonVisitTable.EXCEPTION_GUID);
            visit.description = getCursorString(c, CommonVisitTable.DESCRIPTION);
            String t = getCursorString(c, CommonVisitTable.PERFORMED_SERVICES);
  
            try {
                ArrayList<Service> performedServices = new ArrayList<Service>();
                // Splits on "@@" and then on "##", skipping empty items. A fourth field sets
                // serviceType only when present; the encoder writes three fields. Any exception,
                // including a null column, is printed and leaves performedServices unset.
                String splitted[] = t.split("@@");
                for (int i = 0; i < splitted.length; i++) {
                    if (splitted[i].length() > 0) {
                        String temp[] = splitted[i].split("##");
                        if (temp.length > 0) {
                            Service service = new Service();
                            service.id = temp[0];
                            if (temp.length >= 2) {
                                service.name = temp[1];
                            }
                            if (temp.length >= 3) {
                                service.type = temp[2];
                            }

                            if (temp.length >= 4) {
                                service.serviceType = Boolean.parseBoolean(temp[3]);
                            }

                            performedServices.add(service);
                        }
                    }
                }
                visit.performedServices = performedServices;
            } catch (Exception e) {
                e.printStackTrace();
            }

            PersonInfoStorage storage = new PersonInfoStorage(mCtx);
            String value =
		getCursorString(c, CommonVisitTable.PATIENS);
            Cursor c1=null;
            try {
                Vector<ServiceConsumer> r = new Vector<ServiceConsumer>();
                // For each item, the second field (personKeyId) is used to load the person. Only
                // one lookup cursor is open at a time, closed before the next lookup and in
                // finally. Items with no person found are dropped, and an exception leaves
                // patiensArray unset.
                String splitted[] = value.split("@@");
                for (int i = 0; i < splitted.length; i++) {
                    if (splitted[i].length() > 0) {
                        String temp[] = splitted[i].split("##");
                        if (temp.length > 0) {
                            ServiceConsumer info = new ServiceConsumer();
                            if (c1 != null)
                            	c1.close();
                            c1 = storage.getPersonInfoCursorByPersonKeyId(temp[1], db);
                            info = PersonInfoStorage.getPersonInfoFromCursor(c1);
                            if (info != null)
                          	  r.add(info);
                        }
                    }
                }

                visit.patiensArray = r;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally{
            	if(c1!=null)
            		c1.close();
            }
        }

        return visit;
    }

    /**
     * Only the value 1 is true. Any other value, including 0, is false.
     */
    public static boolean getCursorBoolean(Cursor c, CommonVisitTable col){
		int i = c.getInt(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
		return (i == 1);
    }

    public static String getCursorString(Cursor c, CommonVisitTable col){
		return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
    }

    /**
     * "0" gives null, matching how null times are stored. Long.parseLong throws on a null or
     * non-numeric value.
     */
    public static Date getCursorDate(Cursor c, CommonVisitTable col){
		String s = getCursorString(c, col);
		Long l = Long.parseLong(s);
		return (l == 0 ?
					null :
						new Date(l));
    }


}
