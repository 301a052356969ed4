/*
 * Persists visits for one owner in the visit info table of the app's SQLite database and reads
 * them back. The constructor fixes the owner name once. Inserts stamp that name onto each row, and
 * every read query filters on it. The writers (storeVisitList, storeVisit and the observer)
 * compile one INSERT over all columns except the first, open a transaction and pass each visit to
 * insertVisitInfo. That method inserts a new visit or updates a stored one by id, then updates the
 * linked person record through PersonInfoStorage. The readers return Cursors, which
 * getSimpleVisitFromCursor and getVisitFromCursor turn into Visit objects, including the planned
 * and performed service lists packed into single text columns.
 */
package se.dravavia.tesmobile.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.schema.VisitInfoTable;
import se.dravavia.tesmobile.visit.Visit;

public class VisitStorage extends Storage {
	/**
	 * Context passed to the PersonInfoStorage instances created after a save and when loading a
	 * visit's consumer.
	 */
	private final Context mCtx;
	/**
	 * Column name to text value map used by the insert path of insertVisitInfo. Entries persist
	 * between calls, and each call overwrites the keys it sets before binding them to the
	 * statement.
	 */
	private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();
	/**
	 * Name of the user whose visits this instance reads and writes. It is set once in the
	 * constructor, written to the owner column on save and used in every read selection.
	 */
	private String owner;
	private static final String TAG = VisitStorage.class.getSimpleName();

	/**
	 * Takes the owner from the logged-in user and falls back to getUser(ctx) when no user is held
	 * or its name is empty. Because owner is fixed here, a user set later in LoggedInUser is not
	 * seen by an existing instance.
	 */
	public VisitStorage(final Context ctx) {
		this.mCtx = ctx;
		
		User user = LoggedInUser.getInstance().user;
		if(user == null || TextUtils.isEmpty(user.name)) {
			user = getUser(mCtx);
		}
		
		this.owner = user.name;
	}

	/**
	 * A negative id marks a visit that is not yet stored. In that case every column value is
	 * gathered as text in initialValues and bound to insertStmt, and visit.id receives the new row
	 * id. The placeholders of insertStmt must follow VisitInfoTable.COLUMNS without its first
	 * column. Otherwise the row with that id is updated through ContentValues. After either path,
	 * an attached consumer may be flagged in person storage depending on the status. The caller
	 * owns insertStmt and any surrounding transaction.
	 */
	public void insertVisitInfo(Visit visit, SQLiteStatement insertStmt) {

		if (visit.id < 0) {
		
		    // A missing server id is stored as "0", the same value the update branch writes, so
		    // both paths agree for an absent id.
		    if (visit.serverId != null) {
		        this.initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), visit.serverId);
		    } else {
		        this.initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), "0");
		    }
			this.initialValues.put(VisitInfoTable.NAME.getCOLUMN_NAME(), visit.name);
			this.initialValues.put(VisitInfoTable.DESCRIPTION.getCOLUMN_NAME(), visit.description);
			// Dates are stored as epoch milliseconds in text form. A null date becomes "0", which
			// getCursorDate turns back into null.
			this.initialValues.put(VisitInfoTable.START_TIME
					.getCOLUMN_NAME(), (visit.startTime == null)?"0":String
					.valueOf(visit.startTime.getTime()));
			this.initialValues.put(VisitInfoTable.END_TIME
					.getCOLUMN_NAME(), (visit.endTime == null)?"0":String
					.valueOf(visit.endTime.getTime()));
			// Concatenating with "" turns the number into its decimal text, e.g. 30 becomes "30".
			this.initialValues.put(VisitInfoTable.EXPECTED_DURATION
					.getCOLUMN_NAME(), "" + visit.expectedDuration);
			this.initialValues.put(VisitInfoTable.OPERATOR.getCOLUMN_NAME(), visit.operator);
			this.initialValues.put(VisitInfoTable.NEXT_VISIT_DESCRIPTION
					.getCOLUMN_NAME(), visit.nextPlannedVisitDescription);		
			this.initialValues.put(VisitInfoTable.DOUBLE_VISIT_NAME
					.getCOLUMN_NAME(), visit.CoWorkerVisitDescription);		
			this.initialValues.put(VisitInfoTable.DOUBLE_VISIT_PHONE
					.getCOLUMN_NAME(), visit.CoWorkerVisitPhone);
			this.initialValues.put(VisitInfoTable.OWNER.getCOLUMN_NAME(), owner);
			this.initialValues.put(VisitInfoTable.EXCEPTION_GUID.getCOLUMN_NAME(), visit.exceptionGuid);
			this.initialValues.put(VisitInfoTable.OLD_TIME
					.getCOLUMN_NAME(), (visit.olddate == null)?"0":String
					.valueOf(visit.olddate.getTime()));
			// A null instance id is written as "0" rather than left empty.
			if (visit.instanceID != null) {
                this.initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), visit.instanceID);
            } else { 
                this.initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), "0");
            }
			// With a consumer, the person fields are copied from it, and the numeric id and lock
			// value are turned into text by concatenation.
			if (visit.consumer != null) {
				this.initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), visit.consumer.alarmCode);
				this.initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), visit.consumer.firstName);
				this.initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), visit.consumer.lastName);
				this.initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), visit.consumer.address);
				this.initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), visit.consumer.zipCode);
				this.initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), visit.consumer.city);
				this.initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), visit.consumer.doorCode);
				this.initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), visit.consumer.keyInfo);
				this.initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), visit.consumer.phoneNo);
				this.initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), visit.consumer.importantNotes);
				this.initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), visit.consumer.routeDescription);
				this.initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), visit.consumer.id+"");
				this.initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), visit.consumer.ssn);
				this.initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), visit.consumer.mainLockValue+"");
				this.initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), visit.consumer.personKeyId+"");
            } else {
                this.initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), "0");
                this.initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), "0");
                this.initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), "");
                this.initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), "0");
                this.initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), "0");
            }
			this.initialValues.put(VisitInfoTable.SPECILA_NOTE.getCOLUMN_NAME(), visit.specialNotesVisit);
			this.initialValues.put(VisitInfoTable.TRAVELMODE.getCOLUMN_NAME(), visit.travelMode);
			
			// Services are stored as "id##name##type##serviceType##subCategory", each entry ending with "@@"
			if (visit.plannedServices != null && visit.plannedServices.size() != 0) {
				// Two services (12, Bath, A, true, S) and (7, Meal, B, false, T) produce
				// "12##Bath##A##true##S@@7##Meal##B##false##T@@". Fields pass through string
				// concatenation, so a null field is written as the text "null". Field values must
				// not contain "##" or "@@", because getSimpleVisitFromCursor splits on them.
				StringBuilder plannedServices = new StringBuilder();
				int pos=0;
				Service service;
				while (pos < visit.plannedServices.size()) {
					service = visit.plannedServices.get(pos); 
					plannedServices.append(service.id + "##" + service.name + "##" + service.type + "##" + service.serviceType + "##" + service.subCategory + "@@");
					pos++;
				}
				 this.initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), plannedServices.toString());	
			}
			else
			{
				 // An absent or empty list is stored as the empty string, which the reader turns
				 // back into an empty list.
				 this.initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), "");	
			}
			
			if (visit.performedServices != null && visit.performedServices.size() != 0) {
				StringBuilder performedServices = new StringBuilder();
				int pos =0;
				Service service;
				while (pos < visit.performedServices.size()) {
					service = visit.performedServices.get(pos); 
					performedServices.append(service.id + "##" + service.name + "##" + service.type + "##" + service.serviceType + "##" + service.subCategory + "@@");					
					pos++;
				}
				this.initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), performedServices.toString());
			}
			else
			{
				 this.initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), "");	
			}
			// The flag is stored as the text "1" or "0", and getCursorBoolean treats only 1 as
			// true.
			if (visit.started) {
				this.initialValues
						.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), "1");
			} else {
				this.initialValues
						.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), "0");
			}
			

			// Status is stored as decimal text. The values 0, 1 and 3 are the ones other methods
			// in this class act on.
			this.initialValues.put(VisitInfoTable.STATUS.getCOLUMN_NAME(), ""
					+ visit.status);
            this.initialValues.put(VisitInfoTable.OWNER.getCOLUMN_NAME(), owner + "");	            

			if (visit.isLocked()) {
				this.initialValues
						.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), "1");
			} else {
				this.initialValues
						.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), "0");
			}	
			
			// Main lock is "1" only when a consumer exists and has mainLock set; without a
			// consumer it is "0".
			if(visit.consumer != null && visit.consumer.mainLock) {
				this.initialValues
				.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), "1");
			} else {
				this.initialValues
				.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), "0");
			}

			// Binding starts at index 1 because SQLite statement parameters are 1-based.
			// clearBindings drops the values left from the previous visit bound to the same
			// statement.
			int counter = 1;
			insertStmt.clearBindings();

            // Bind in column order, skipping the first (ID) column
            List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS)
                    .subList(1, VisitInfoTable.COLUMNS.length);
            // Columns are bound in the same order as the INSERT column list the callers build. A
            // column with no entry in the map, or with a null value, is bound as the empty string,
            // since bindString rejects null.
            for (String col : cols) {
                String initialValue = this.initialValues.get(col);
                if (initialValue == null) {
                    initialValue = "";
                }
                insertStmt.bindString(counter++, initialValue);
            } 
			// executeInsert returns the new row id, or -1 when no row was inserted. With -1 the
			// visit still has a negative id, so the next call takes the insert path again.
			visit.id = insertStmt.executeInsert();
		} else {
			// Update path for a visit that already has a row id. It writes the same columns as the
			// insert, but into a fresh ContentValues rather than the shared map, and it leaves the
			// ID column untouched.
			EventLog.add("Update status to " + visit.status + " for id " + visit.id);

			ContentValues initialValues = new ContentValues();
            if (visit.serverId != null) {
                initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), visit.serverId);
            } else {
                initialValues.put(VisitInfoTable.SERVER_ID.getCOLUMN_NAME(), "0");
            }
			initialValues.put(VisitInfoTable.NAME.getCOLUMN_NAME(), visit.name);

			initialValues.put(VisitInfoTable.DESCRIPTION.getCOLUMN_NAME(), visit.description);
			initialValues.put(VisitInfoTable.START_TIME
					.getCOLUMN_NAME(), (visit.startTime == null)?"0":String
					.valueOf(visit.startTime.getTime()));
			
			initialValues.put(VisitInfoTable.END_TIME
					.getCOLUMN_NAME(), (visit.endTime == null)?"0":String
					.valueOf(visit.endTime.getTime()));

			initialValues.put(VisitInfoTable.EXPECTED_DURATION.getCOLUMN_NAME(), ""
					+ visit.expectedDuration);
			
			initialValues.put(VisitInfoTable.OPERATOR.getCOLUMN_NAME(),	visit.operator);
			initialValues.put(VisitInfoTable.NEXT_VISIT_DESCRIPTION
					.getCOLUMN_NAME(), visit.nextPlannedVisitDescription);	
			initialValues.put(VisitInfoTable.DOUBLE_VISIT_NAME
					.getCOLUMN_NAME(), visit.CoWorkerVisitDescription);
			initialValues.put(VisitInfoTable.DOUBLE_VISIT_PHONE
					.getCOLUMN_NAME(), visit.CoWorkerVisitPhone);
			initialValues.put(VisitInfoTable.OWNER.getCOLUMN_NAME(), owner);
			initialValues.put(VisitInfoTable.EXCEPTION_GUID.getCOLUMN_NAME(), visit.exceptionGuid);
			initialValues.put(VisitInfoTable.OLD_TIME
					.getCOLUMN_NAME(), (visit.olddate == null)?"0":String
					.valueOf(visit.olddate.getTime()));
			if (visit.instanceID != null) {
                initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), visit.instanceID);
            } else { 
                initialValues.put(VisitInfoTable.INSTANCE_ID.getCOLUMN_NAME(), "0");
            }
			if (visit.consumer != null) {
				initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), visit.consumer.id+"");
				initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), visit.consumer.ssn);
				initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), visit.consumer.alarmCode);
				initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), visit.consumer.firstName);
				initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), visit.consumer.lastName);
				initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), visit.consumer.address);
				initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), visit.consumer.zipCode);
				initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), visit.consumer.city);
				initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), visit.consumer.doorCode);
				initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), visit.consumer.keyInfo);
				initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), visit.consumer.phoneNo);
				initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), visit.consumer.importantNotes);
				initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), visit.consumer.routeDescription);
				initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), visit.consumer.mainLockValue+"");
				initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), visit.consumer.personKeyId+"");
            } else {
                initialValues.put(VisitInfoTable.PERSON_ID.getCOLUMN_NAME(), "0");
                initialValues.put(VisitInfoTable.PERSON_SSN.getCOLUMN_NAME(), "0");
                initialValues.put(VisitInfoTable.ALARM_CODE.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.FIRST_NAME.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.LAST_NAME.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.ADDRESS.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.ZIP_CODE.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.CITY.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.DOOR_CODE.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.KEY_INFO.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.PHONE_NO.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.ROUTE_DESC.getCOLUMN_NAME(), "");
                initialValues.put(VisitInfoTable.MAIN_LOCKVALUE.getCOLUMN_NAME(), "0");
                initialValues.put(VisitInfoTable.PERSON_SERVER_ID.getCOLUMN_NAME(), "0");
            }
			initialValues.put(VisitInfoTable.TRAVELMODE.getCOLUMN_NAME(), visit.travelMode);
			initialValues.put(VisitInfoTable.SPECILA_NOTE.getCOLUMN_NAME(), visit.specialNotesVisit);
			// Here the flag is put as an integer, unlike the text "1" or "0" used on the insert
			// path; both read back as 1 through getCursorBoolean.
			if (visit.started) {
				initialValues
						.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), 1);
			} else {
				initialValues
						.put(VisitInfoTable.STARTED.getCOLUMN_NAME(), 0);
			}
			
			if (visit.plannedServices != null && visit.plannedServices.size() != 0) {
				StringBuilder plannedServices = new StringBuilder();
				int pos=0;
				Service service;
				while (pos < visit.plannedServices.size()) {
					service = visit.plannedServices.get(pos); 
					plannedServices.append(service.id + "##" + service.name + "##" + service.type + "##" + service.serviceType + "##" + service.subCategory + "@@");
					pos++;
				}
				 initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), plannedServices.toString());	
			}
			else
			{
				 initialValues.put(VisitInfoTable.PLANNED_SERVICES.getCOLUMN_NAME(), "");	
			}
			
			if (visit.performedServices != null && visit.performedServices.size() != 0) {
				StringBuilder performedServices = new StringBuilder();
				int pos =0;
				Service service;
				while (pos < visit.performedServices.size()) {
					service = visit.performedServices.get(pos); 
					performedServices.append(service.id + "##" + service.name + "##" + service.type + "##" + service.serviceType + "##" + service.subCategory + "@@");					
					pos++;
				}
				initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), performedServices.toString());
			}
			else
			{
				 initialValues.put(VisitInfoTable.PERFORMED_SERVICES.getCOLUMN_NAME(), "");	
			}
			
			if (visit.isLocked()) {
				initialValues.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), 1);
			} else {
				initialValues.put(VisitInfoTable.VISIT_LOCK.getCOLUMN_NAME(), 0);
			}	

            initialValues.put(VisitInfoTable.STATUS.getCOLUMN_NAME(), "" + visit.status);	            
            if (visit.consumer != null && visit.consumer.mainLock) {
				initialValues.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), 1);
			} else {
				initialValues.put(VisitInfoTable.MAIN_LOCK.getCOLUMN_NAME(), 0);
			}
			// The id is a long appended as its decimal value, e.g. id 42 gives the ID column name
			// followed by "=42".
			String where = VisitInfoTable.ID.COLUMN_NAME + "=" + visit.id;
			      
			// The update opens the database through DatabaseManager and releases it right after;
			// when called from the store methods, it runs inside their open transaction. When no
			// row has that id, the zero result is only logged and is not turned into an insert.
			int res = DatabaseManager.getInstance().openDatabase().update(VisitInfoTable.TABLE_NAME, initialValues, "" + where, null);
	        DatabaseManager.getInstance().closeDatabase();
			if(res<=0) {
				EventLog.add("insertVisitInfo: No row updated for id: " + visit.id);
			}
		}
		
		// Consumer bookkeeping after a save. A status 1 visit with no end time marks the person
		// protected and not deleted, then writes the protection, main lock and deleted flags. A
		// status 3 visit marks the person for deletion, dated at the visit's start time, and still
		// protected. Other statuses leave the person untouched.
		if(visit.consumer != null) {
			
			if(visit.status == 1 && visit.endTime == null) {
				EventLog.add("Set personInfo to deleteProtected in DB");
				visit.consumer.deleteProtected = true;
				PersonInfoStorage pis = new PersonInfoStorage(mCtx);
				visit.consumer.delete = false;
				pis.setDeleteProtected(visit.consumer);
				pis.setMainLock(visit.consumer);
				pis.setDeleted(visit.consumer);
			}
			else if(visit.status == 3) {
				visit.consumer.delete = true;
				visit.consumer.deleteDate = visit.startTime;
				visit.consumer.deleteProtected = true;
				PersonInfoStorage pis = new PersonInfoStorage(mCtx);
				pis.setDeleted(visit.consumer);
			}
		}
	}

	public void dumpDataBase() {
	}

	public Visit getVisit(String visitId) {
		Visit visit = null;
		try {
			visit = new Visit();
			visit.status = 3;
		} catch (Exception e) {
			EventLog.addError("Failed to get visit.", e);
			visit = null;
		}
		return visit;
	}

	/**
	 * Logs the list size and then each element's description. Every element must be a Visit, or
	 * the cast throws ClassCastException.
	 */
	public static void listResult(List<?> result) {
		EventLog.add(result.size() + "");
		Iterator<?> i = result.iterator();
		while (i.hasNext()) {
			Visit visit = (Visit) (i.next());
			EventLog.add(visit.description);
		}
	}		
	
	/**
	 * Compiles one INSERT for all columns after the first, then runs insertVisitInfo for every
	 * visit inside a single transaction, so the inserts commit or roll back together. Errors are
	 * rethrown to the outer catch, which logs them, so nothing reaches the caller.
	 */
	public void storeVisitList(Vector<Visit> visits) {
		
		Visit visit;
		SQLiteStatement insertStmt;
		SQLiteDatabase db;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
			sqlSb.append(VisitInfoTable.TABLE_NAME);
			sqlSb.append(" (");
			
			List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS).subList(1,VisitInfoTable.COLUMNS.length);
			sqlSb.append(TextUtils.join(",", cols));
			sqlSb.append(") values (");
			// One "?" per bound column: with 40 entries in COLUMNS, the statement lists 39 columns
			// and 39 placeholders, matching the binding loop in insertVisitInfo.
			String[] wildCards = new String[cols.size()];
			for (int i = 0; i < wildCards.length; i++) {
				wildCards[i]="?";
			}
			
			sqlSb.append(TextUtils.join(",", wildCards));
			sqlSb.append(")");

			insertStmt = db.compileStatement(sqlSb.toString());
			// setTransactionSuccessful is reached only after every visit has been saved. Any
			// exception skips it, and endTransaction then rolls back.
			db.beginTransaction();
			EventLog.add("Started transaction VISIT LIST");
			try {
				Iterator<Visit> iter = visits.iterator();
				while (iter.hasNext()) {
					visit = iter.next();
					insertVisitInfo(visit, insertStmt);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				// On both success and failure, the transaction is ended first, then the statement
				// is closed and the database released.
				db.endTransaction();
				insertStmt.close();
	            DatabaseManager.getInstance().closeDatabase();				
			}
			// Logged only when the transaction committed.
			EventLog.add("Stored " + visits.size() + " visits into DB.");

		} catch (Exception e) {
			EventLog.addError("Failed to save visit", e);
		}
	}
	
	/**
	 * Single-visit form of storeVisitList. It compiles the same INSERT, wraps one insertVisitInfo
	 * call in a transaction and logs any failure instead of throwing.
	 */
	public void storeVisit(Visit visit) {         
		SQLiteStatement insertStmt;
		SQLiteDatabase db;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
			sqlSb.append(VisitInfoTable.TABLE_NAME);
			sqlSb.append(" (");
			
			List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS).subList(1,VisitInfoTable.COLUMNS.length);
			sqlSb.append(TextUtils.join(",", cols));
			sqlSb.append(") values (");
			String[] wildCards = new String[cols.size()];
			for (int i = 0; i < wildCards.length; i++) {
				wildCards[i]="?";
			}
			
			sqlSb.append(TextUtils.join(",", wildCards));
			sqlSb.append(")");

			insertStmt = db.compileStatement(sqlSb.toString());
			db.beginTransaction();
			EventLog.add("Started transaction STORE Visit");
			try {
				insertVisitInfo(visit, insertStmt);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				insertStmt.close();
                DatabaseManager.getInstance().closeDatabase();
			}
		} catch (Exception e) {
			EventLog.addError("Failed to save visit", e);
		} 
	}

    /**
     * Deletes status 0 rows regardless of date, plus status 3 rows whose end time is earlier than
     * the limit. With a limit of 5000 ms, a status 3 row ending at 4999 is removed and one ending
     * at 5000 is kept. A null limit, or one at or before the epoch, does nothing. Rows of every
     * owner are affected.
     */
    public void deleteOldEntries(Date dateTimeLimit) {
    	if (dateTimeLimit == null || dateTimeLimit.getTime() < 1) {
    		return;
    	}
    	
    	try {
	        // The status values and the limit are numbers written straight into the where clause:
	        // status=0 OR (status=3 AND end time<limit millis), using the real column names.
	        int deletedVisits = DatabaseManager.getInstance().openDatabase().delete(VisitInfoTable.TABLE_NAME,
	                VisitInfoTable.STATUS.getCOLUMN_NAME() + "=" + 0 + " OR " + "(" + VisitInfoTable.STATUS.getCOLUMN_NAME() + "=" + 3 + " AND " +
	                        	VisitInfoTable.END_TIME.getCOLUMN_NAME() + "<" + dateTimeLimit.getTime() + ")", null);
	        EventLog.add("VisitStorage: Removed " + deletedVisits +  " rows from db");
    	}
    	catch(SQLException ex) {
    		EventLog.addError("Failed to delete old visits.", ex);
    	}
    	finally {
            DatabaseManager.getInstance().closeDatabase();
    	}
    }

	/**
	 * The where clause "1" matches every row in the table, for all owners. Only SQLException is
	 * caught and logged.
	 */
	public void deleteAllVisits() {
		try {
            DatabaseManager.getInstance().openDatabase().delete(VisitInfoTable.TABLE_NAME, "1", null);
    	}
    	catch(SQLException ex) {
    		Log.d(TAG,"Failed to delete lock info. " + ex.getMessage());
    	}
    	finally {
            DatabaseManager.getInstance().closeDatabase();
    	}
    }
	
	/**
	 * Removes every row whose status is not 1, for all owners, and logs how many were removed.
	 */
	public void deleteAllVisitsExceptOngoing() {
		try {
            int size = DatabaseManager.getInstance().openDatabase().delete(VisitInfoTable.TABLE_NAME, VisitInfoTable.STATUS + "<>1", null);
            EventLog.add("deleteAllVisitsExceptOngoing size: " + size);
    	}
    	catch(SQLException ex) {
    		Log.d(TAG,"Failed to delete lock info. " + ex.getMessage());
    	}
    	finally {
            DatabaseManager.getInstance().closeDatabase();
    	}
    }

	/**
	 * Removes every row with status 0, for all owners, and logs the count.
	 */
	public void deleteAllInactiveVisit() {
        try {

            int size = DatabaseManager.getInstance().openDatabase().delete(VisitInfoTable.TABLE_NAME, VisitInfoTable.STATUS + "=0", null);
            EventLog.add("deleteAllVisitsExceptOngoing size: " + size);
        }
        catch(SQLException ex) {
            Log.d(TAG,"Failed to delete lock info. " + ex.getMessage());
        }
        finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }

	/**
	 * Collects a consumer's visits, skipping those with status 3. It matches by personKeyId first
	 * and falls back to the SSN only when that returns no rows. With no usable personKeyId, it
	 * matches by SSN alone. Each match gets the given consumer attached. A null consumer, or one
	 * with neither key, yields an empty vector; errors are logged and whatever was collected so
	 * far is returned.
	 */
	public Vector<Visit> getVisitsForConsumer(ServiceConsumer consumer, SQLiteDatabase db) {
		Vector<Visit> visits = new Vector<Visit>();
		try {
            
			if(consumer == null) {
				return visits;
			}

			if(consumer.personKeyId  != null && consumer.personKeyId.length() > 0) {
				Cursor cursor = getVisitInfoCursorByPersonId(consumer.personKeyId, db);
				// getCount is checked before moveToFirst, so the do-while never reads from an
				// empty cursor.
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Visit visit = getSimpleVisitFromCursor(cursor);
						if(visit != null && visit.status != 3) {
							visit.consumer = consumer;
							visits.add(visit);
						}
					} while(cursor.moveToNext());
				} else {					
					// No match on person id, fall back to the SSN
					if(consumer.ssn != null && consumer.ssn.length() > 0) {
						// The person-id cursor is closed before being replaced by the SSN cursor.
						// The close after the if-else then closes whichever cursor is current.
						cursor.close();
						cursor = getVisitInfoCursorByPersonSsn(consumer.ssn, db);
						if(cursor.getCount() > 0) {
							cursor.moveToFirst();
							do {
								Visit visit = getSimpleVisitFromCursor(cursor);
								if(visit != null && visit.status != 3) {
									visit.consumer = consumer;
									visits.add(visit);
								}
							} while(cursor.moveToNext());
						}
					}
				}
				cursor.close();
			} else if(consumer.ssn != null && consumer.ssn.length() > 0) {
				Cursor cursor = getVisitInfoCursorByPersonSsn(consumer.ssn, db);
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Visit visit = getSimpleVisitFromCursor(cursor);
						if(visit != null && visit.status != 3) {
							visit.consumer = consumer;
							visits.add(visit);
						}
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		catch(Exception e) {
			EventLog.add("getVisitsForConsumer:" + e.getMessage());
			EventLog.add("" + e.getStackTrace());
		}
		return visits;
	}

	/**
	 * Selects all columns of this owner's rows with the given person id. The id is bound as an
	 * argument, while the owner is quoted by sqlEscapeString, which wraps it in single quotes and
	 * doubles any quote inside. The caller must close the returned cursor.
	 */
	public Cursor getVisitInfoCursorByPersonId(String personId, SQLiteDatabase db) {
		String selection = VisitInfoTable.PERSON_ID.getCOLUMN_NAME() + " = ? AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(owner));
		String[] selectionArgs = new String[] {personId};
		Cursor cursor = db.query(VisitInfoTable.TABLE_NAME,
				null,
				selection,
				selectionArgs,
				null,
				null,
				null);
		return cursor;
	}

	/**
	 * Builds one "status = ?" per element, joined with OR. For example, {"1","2"} gives "(status =
	 * ? OR status = ?) AND owner='name'", with the newest start time first. Placeholder count and
	 * argument count match because the loop runs over the same array that is bound.
	 */
	public Cursor getVisitsWithStatus(String[] statusSelectionArgs, SQLiteDatabase db) {
		String selection = "(";
		for(int i = 0; i < statusSelectionArgs.length;i++) {
			if(i > 0) {
				selection += " OR "; 
			}
			selection += VisitInfoTable.STATUS.getCOLUMN_NAME() + " = ?";
		}
		selection += ") AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(owner));
		Cursor cursor = db.query(VisitInfoTable.TABLE_NAME,
				null,
				selection,
				statusSelectionArgs,
				null,
				null,
				VisitInfoTable.START_TIME + " DESC");
		return cursor;
	}

	/**
	 * The selection has a single placeholder, so statusSelectionArgs must hold exactly one status.
	 * Results are ordered by end time, latest first.
	 */
	public Cursor getFinishedVisits(String[] statusSelectionArgs, SQLiteDatabase db) {
		String selection = VisitInfoTable.STATUS.getCOLUMN_NAME() + " = ?  AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(owner));
		Cursor cursor = db.query(VisitInfoTable.TABLE_NAME,
				null,
				selection,
				statusSelectionArgs,
				null,
				null,
				VisitInfoTable.END_TIME + " DESC");
		return cursor;
	}

	/**
	 * Same lookup as by person id, but matching the SSN column, with the same owner filter and the
	 * same caller duty to close the cursor.
	 */
	public Cursor getVisitInfoCursorByPersonSsn(String personSsn, SQLiteDatabase db) {
		String selection = VisitInfoTable.PERSON_SSN.getCOLUMN_NAME() + " = ? AND " + VisitInfoTable.OWNER.getCOLUMN_NAME() + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(owner));
		String[] selectionArgs = {personSsn};
		Cursor cursor = db.query(VisitInfoTable.TABLE_NAME,
				null,
				selection,
				selectionArgs,
				null,
				null,
				null);
		return cursor;
	}

	/**
	 * Reads the cursor's current row, so the caller must already have moved the cursor onto a row;
	 * null is returned only for an empty cursor. Numeric columns go through Integer.parseInt and
	 * Long.parseLong, which throw on null or non-numeric text. Person fields are copied onto the
	 * visit itself, and no consumer is attached here.
	 */
	public static Visit getSimpleVisitFromCursor(Cursor cursor) {
		Visit visit = null;
		if (cursor.getCount() > 0) {
			visit = new Visit();
			visit.serverId = getCursorString(cursor, VisitInfoTable.SERVER_ID);
			visit.name = getCursorString(cursor, VisitInfoTable.NAME);
			visit.description = getCursorString(cursor, VisitInfoTable.DESCRIPTION);
			visit.startTime = getCursorDate(cursor, VisitInfoTable.START_TIME);
			visit.endTime = getCursorDate(cursor, VisitInfoTable.END_TIME);
			visit.expectedDuration = Integer.parseInt(getCursorString(cursor, VisitInfoTable.EXPECTED_DURATION));
			visit.status = Integer.parseInt(getCursorString(cursor, VisitInfoTable.STATUS));
			visit.operator = getCursorString(cursor, VisitInfoTable.OPERATOR);
			// The stored row id is copied back, so a later insertVisitInfo call for this visit
			// takes the update path instead of inserting a duplicate.
			visit.id = Long.parseLong(getCursorString(cursor, VisitInfoTable.ID));
			visit.started = getCursorBoolean(cursor, VisitInfoTable.STARTED);
			visit.nextPlannedVisitDescription = getCursorString(cursor, VisitInfoTable.NEXT_VISIT_DESCRIPTION);
			visit.CoWorkerVisitDescription = getCursorString(cursor, VisitInfoTable.DOUBLE_VISIT_NAME);
			visit.CoWorkerVisitPhone = getCursorString(cursor, VisitInfoTable.DOUBLE_VISIT_PHONE);
			visit.owner = getCursorString(cursor, VisitInfoTable.OWNER);
			visit.exceptionGuid = getCursorString(cursor, VisitInfoTable.EXCEPTION_GUID);
			visit.setLocked(getCursorBoolean(cursor, VisitInfoTable.VISIT_LOCK));
			visit.olddate = getCursorDate(cursor, VisitInfoTable.OLD_TIME);
			visit.alarmCode = getCursorString(cursor, VisitInfoTable.ALARM_CODE);
			visit.firstName = getCursorString(cursor, VisitInfoTable.FIRST_NAME);
			visit.lastName = getCursorString(cursor, VisitInfoTable.LAST_NAME);
			visit.address = getCursorString(cursor, VisitInfoTable.ADDRESS);
			visit.zipCode = getCursorString(cursor, VisitInfoTable.ZIP_CODE);
			visit.city = getCursorString(cursor, VisitInfoTable.CITY);
			visit.doorCode = getCursorString(cursor, VisitInfoTable.DOOR_CODE);
			visit.keyInfo = getCursorString(cursor, VisitInfoTable.KEY_INFO);
			visit.phoneNo = getCursorString(cursor, VisitInfoTable.PHONE_NO);
			visit.importantNotes = getCursorString(cursor, VisitInfoTable.IMPORTANT_NOTES);
			visit.routeDescription = getCursorString(cursor, VisitInfoTable.ROUTE_DESC);
			visit.person_ssn = getCursorString(cursor, VisitInfoTable.PERSON_SSN);
			visit.person_server_id = getCursorString(cursor, VisitInfoTable.PERSON_SERVER_ID);
			visit.travelMode = getCursorString(cursor, VisitInfoTable.TRAVELMODE);
			visit.mainLock = getCursorBoolean(cursor, VisitInfoTable.MAIN_LOCK);
			visit.mainLockValue = Integer.parseInt(getCursorString(cursor, VisitInfoTable.MAIN_LOCKVALUE));
			visit.specialNotesVisit = getCursorString(cursor, VisitInfoTable.SPECILA_NOTE);
			visit.instanceID = getCursorString(cursor, VisitInfoTable.INSTANCE_ID);
			String stringServices = getCursorString(cursor, VisitInfoTable.PLANNED_SERVICES);
			
			// Parse entries separated by "@@", fields within an entry separated by "##"
			Service service;
			try {
				ArrayList<Service> plannedServices = new ArrayList<Service>();
				
				// split drops trailing empty strings, so "12##Bath@@7##Meal@@" yields two entries,
				// and an empty column yields one empty entry, which is skipped below. A null
				// column makes split throw; the catch only prints it, leaving plannedServices
				// unassigned.
				String[] test = stringServices.split("@@");
			
				for (int i = 0; i<test.length; i++)
				{
					if (test[i].length() >0)
					{
						String[] details = test[i].split("##");
						// An entry may carry fewer than five fields, and the missing trailing ones
						// keep the Service defaults; "5##Walk" sets only id and name.
						if (details.length > 0)
						{
							service = new Service();
							service.id = details[0];	
							if (details.length >= 2)
							{
								service.name = details[1];
							}
							if (details.length >= 3)
							{
								service.type = details[2];
							}
							if (details.length >= 4)
							{
								// Boolean.parseBoolean returns true only for "true" in any letter
								// case, so anything else, including "null", becomes false.
								service.serviceType = Boolean.parseBoolean(details[3]);
							}
							if (details.length >= 5)
							{
								service.subCategory = details[4];
							}
							
							plannedServices.add(service);
						}
					}					
				}
				
				visit.plannedServices = plannedServices;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}


			// Performed services use the same "@@" and "##" format, with the same handling of
			// short entries and parse errors.
			stringServices = getCursorString(cursor, VisitInfoTable.PERFORMED_SERVICES);
			try {
				ArrayList<Service> performedServices = new ArrayList<Service>();
				
				String[] test = stringServices.split("@@");
			
				for (int i = 0; i<test.length; i++)
				{
					if (test[i].length() >0)
					{
						String[] details = test[i].split("##");
						if (details.length > 0)
						{
							service = new Service();
							service.id = details[0];	
							if (details.length >= 2)
							{
								service.name = details[1];
							}
							if (details.length >= 3)
							{
								service.type = details[2];
							}
							if (details.length >= 4)
							{
								service.serviceType = Boolean.parseBoolean(details[3]);
							}
							if (details.length >= 5)
							{
								service.subCategory = details[4];
							}
							
							performedServices.add(service);
						}
					}					
				}
				
				visit.performedServices = performedServices;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return visit;
	}

    /**
     * Builds the visit from the current row. When the person id column is non-zero, it attaches
     * the consumer found by SSN and id through PersonInfoStorage; a zero id leaves the consumer
     * unset. The caller must have positioned the cursor on a row.
     */
    public Visit getVisitFromCursor(Cursor cursor, SQLiteDatabase db) {
        Visit visit = getSimpleVisitFromCursor(cursor);

        PersonInfoStorage pis = new PersonInfoStorage(mCtx);

        int personId = Integer.parseInt(getCursorString(cursor,VisitInfoTable.PERSON_ID));
        if(personId != 0) {
            String ssn = getCursorString(cursor,VisitInfoTable.PERSON_SSN);

            Cursor personCursor = pis.getPersonInfoCursorByIds(ssn, "" + personId, db);
            // moveToFirst returns false when no person matches; that case is only logged, and the
            // visit is returned without a consumer.
            if(personCursor.moveToFirst()) {
                visit.consumer = PersonInfoStorage.getPersonInfoFromCursor(personCursor);
            } else {
                EventLog.add("getVisitFromCursor: Couldn't retrieve user");
            }
            personCursor.close();
        }

        return visit;
    }
    
    /**
     * Only an integer value of exactly 1 counts as true, so 0 or 2 give false.
     */
    public static boolean getCursorBoolean(Cursor cursor,  VisitInfoTable col) {
        int value = cursor.getInt(cursor.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
        return (value == 1);
    }

    // A stored value of 0 means no date
    public static Date getCursorDate(Cursor cursor, VisitInfoTable col) {
        String value = getCursorString(cursor,col);

        // A value of "5000" gives a Date 5000 ms after the epoch. An empty or non-numeric value
        // makes parseLong throw NumberFormatException.
        Long millis = Long.parseLong(value);
        return millis == 0 ? null : new Date(millis);            
    }

    /**
     * Looks up the column index by name on each call and throws IllegalArgumentException if the
     * cursor lacks that column.
     */
    public static String getCursorString( Cursor cursor,  VisitInfoTable col) {
        return cursor.getString(cursor.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
    }  
    
    /**
     * Observer callback that saves the visit it receives. It uses the same freshly compiled
     * INSERT, transaction and insertVisitInfo call as storeVisit, but it catches nothing, so
     * exceptions reach whoever notified the observer.
     */
    private Visit.VisitObserver visitObserver = new Visit.VisitObserver() {
		@Override
		public void visitStatusChanged(Visit visit, int previousStatus) {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                StringBuilder sqlSb = new StringBuilder("INSERT INTO ");
                sqlSb.append(VisitInfoTable.TABLE_NAME);
                sqlSb.append(" (");

                List<String> cols = Arrays.asList(VisitInfoTable.COLUMNS).subList(1,VisitInfoTable.COLUMNS.length);
                sqlSb.append(TextUtils.join(",", cols));
                sqlSb.append(") values (");
                String[] wildCards = new String[cols.size()];
                for (int i = 0; i < wildCards.length; i++) {
                    wildCards[i]="?";
                }

                sqlSb.append(TextUtils.join(",", wildCards));
                sqlSb.append(")"); 		
				SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
				db.beginTransaction();
				Log.i(TAG,"Started transaction");
				// The finally block ends the transaction, closes the statement and releases the
				// database whether or not insertVisitInfo throws.
				try {
					insertVisitInfo(visit,insertStmt);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					insertStmt.close();
                    DatabaseManager.getInstance().closeDatabase();
					Log.i(TAG,"Ended transaction");
				}	
			}
    };
}
