/*
 * Stores and reads service-consumer records in the person-info table of the shared SQLite
 * database, scoping many queries and writes to an owner name taken from the logged-in user.
 * Imports run either as a streamed batch or one record at a time through a compiled INSERT
 * statement, and a record whose SSN is already stored for the owner is rewritten instead of
 * inserted again. Targeted updates change single flags matched by person key and SSN, bulk deletes
 * prune rows by flag, protection or date, and several queries hand raw cursors or a
 * search-suggestion cursor to the caller. Cursor rows convert back into ServiceConsumer objects,
 * with relatives and granted service IDs packed into delimited strings. Methods that open the
 * database through DatabaseManager release it with closeDatabase before returning, while those
 * taking an SQLiteDatabase argument leave opening and closing to the caller.
 */
package se.dravavia.tesmobile.storage;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.data.RelativeInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.SttXmlParser;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.schema.LockInfoTable;
import se.dravavia.tesmobile.storage.schema.PersonInfoTable;

public class PersonInfoStorage extends Storage {
    private static final String TAG = PersonInfoStorage.class.getSimpleName();

    public void dumpDataBase() {
    }

    /**
     * Reused column-name-to-value buffer for the private insert. Each insert overwrites every key
     * it knows, then values are bound in PersonInfoTable.COLUMNS order, so a column never put into
     * this map is bound as an empty string. The map belongs to the instance, so all inserts
     * through one instance fill the same map.
     */
    private final LinkedHashMap<String, String> initialValues = new LinkedHashMap<String, String>();
    private final Context mCtx;
    /**
     * Name of the user whose rows this instance reads and writes. It is set in the constructor,
     * refilled from LoggedInUser by the query methods whenever it is empty, and overwritten at the
     * start of every search.
     */
    private String owner;

    /**
     * Takes the owner from the logged-in user and falls back to getUser(ctx) when there is no user
     * or its name is empty. The context is kept for the LockInfoStorage instances and the string
     * and drawable resources used below.
     */
    public PersonInfoStorage(final Context ctx) {
        mCtx = ctx;
        User user = LoggedInUser.getInstance().user;
        if (user == null || TextUtils.isEmpty(user.name))
                user = getUser(mCtx);
        owner = user.name;
    }

    /**
     * Imports every consumer from the stream in a single transaction. The INSERT is compiled once
     * and reused for each record, and setTransactionSuccessful is reached only when the stream
     * returns null. An IOException from the stream or a failure inside a per-record insert
     * therefore skips it, and the finally block rolls back the whole batch.
     */
    public void insertPersonInfo(final SttXmlParser.PersonInfoStream piStream)
            throws IOException {
        StringBuilder sqlSb = new StringBuilder("INSERT INTO ")
                .append(PersonInfoTable.TABLE_NAME)
                .append(" (");

        // COLUMNS minus its first entry. Only these columns are listed and bound, and the private
        // insert walks the same sublist so that bind positions line up with this list.
        final List<String> cols = Arrays.asList(PersonInfoTable.COLUMNS)
                .subList(1, PersonInfoTable.COLUMNS.length);

        sqlSb.append(TextUtils.join(",", cols))
                .append(") VALUES (");
        // One placeholder per listed column. For listed columns a, b, c the statement reads INSERT
        // INTO table (a,b,c) VALUES (?,?,?), and the private insert binds positions 1 to 3.
        String[] wildCards = new String[cols.size()];
        for (int i = 0; i < wildCards.length; ++i)
            wildCards[i] = "?";
        sqlSb.append(TextUtils.join(",", wildCards));
        sqlSb.append(")");

        SQLiteDatabase db = DatabaseManager.getInstance()
                .openDatabase();
        SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
        db.beginTransaction();
        Log.i(TAG, "Started transaction");

        try {
            int counter = 0;
            // Lock rows are pruned before the first consumer is read: first all lock info except
            // protected rows, then locks whose person is marked for deletion.
            LockInfoStorage lis = new LockInfoStorage(mCtx);
            lis.deleteAllLockInfoExceptProtected();

            //Check if locks to delete from server
            lis.deleteAllLockInfoWithPersonToDelete();
            while (true) {
                final ServiceConsumer pi = piStream.getNextPersonInfo();
                if (pi == null)
                    break;
                try {
                    // Removes rows matching the consumer's person key and the current owner name
                    // before the insert, so a re-imported consumer is not stored twice. A failed
                    // delete is logged to the event log, and the insert below still runs.
                    StringBuilder whereClause = new StringBuilder()
                            .append(PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME())
                            .append(" = ? And ")
                            .append(LockInfoTable.OWNER.getCOLUMN_NAME())
                            .append(" = ?");
                    String whereArgs[] = { pi.personKeyId,
                            owner };
                    db.delete(PersonInfoTable.TABLE_NAME, whereClause.toString(),
                            whereArgs);
                } catch (SQLException ex) {
                    EventLog.add("Failed to delete PersonInfoTable info.: " + ex.getMessage());
                }

                // Progress goes to the log every thousand records, for example at 1000, 2000 and
                // 3000.
                counter++;
                if (counter % 1000 == 0)
                    Log.i(TAG, String.valueOf(counter));

                // Inserts the record, or rewrites the existing row when its SSN is already stored
                // for this owner.
                insertPersonInfo(pi, insertStmt, db);
            }
            db.setTransactionSuccessful();
        } finally {
            // Closes the statement first, then ends the transaction (it commits only if marked
            // successful), then releases the shared database handle.
            insertStmt.close();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Log.i(TAG, "Ended transaction");
        }
    }

    /**
     * Inserts or updates one consumer in its own transaction and returns the row id from the
     * private insert. The statement is built exactly as in the streamed import. If the private
     * insert throws, the finally block rolls back and releases the database before the exception
     * propagates.
     */
    public long insertPersonInfo(final ServiceConsumer pi) throws IOException {
        SQLiteDatabase db = DatabaseManager.getInstance()
                .openDatabase();
        StringBuilder sqlSb = new StringBuilder("INSERT INTO ")
                .append(PersonInfoTable.TABLE_NAME)
                .append(" (");

        final List<String> cols = Arrays.asList(PersonInfoTable.COLUMNS)
                .subList(1, PersonInfoTable.COLUMNS.length);

        sqlSb.append(TextUtils.join(",", cols))
                .append(") VALUES (");
        String[] wildCards = new String[cols.size()];
        for (int i = 0; i < wildCards.length; ++i)
            wildCards[i] = "?";
        sqlSb.append(TextUtils.join(",", wildCards));
        sqlSb.append(")");
        SQLiteStatement insertStmt = db.compileStatement(sqlSb.toString());
        db.beginTransaction();
        Log.i(TAG, "Started adding one PersonInfo");
        long personId = 0;
        int counter = 0;
        try {
            personId = insertPersonInfo(pi, insertStmt, db);
            db.setTransactionSuccessful();
        } finally {
            insertStmt.close();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            Log.i(TAG, "Ended transaction");
        }
        return personId;
    }

    /**
     * Looks up an existing row by SSN for this owner. With an empty or null SSN there is no lookup
     * and the record is always inserted. On a match, the existing row id is returned and the row
     * is rewritten through updateServiceConsumer, whose own result is ignored. Otherwise the id
     * that executeInsert assigns is returned.
     */
    private long insertPersonInfo(final ServiceConsumer pi,
                                  final SQLiteStatement insertStmt, SQLiteDatabase db) {
        long personId = 0;
        Cursor c = TextUtils.isEmpty(pi.ssn) ? null : getPersonInfoCursorBySsn(pi.ssn, db);
        if (c != null) {
            if (c.moveToFirst()) {
                // ID is parsed as an int and widened to long. A non-numeric ID throws
                // NumberFormatException out of the insert.
                personId = Integer.parseInt(getCursorString(c,
                        PersonInfoTable.ID));
            }
            c.close();
        }
        // insert only if not in db, else update db
        if (personId == 0) {
            // Fills every known column for the new row. Each key is overwritten on every call, so
            // values from an earlier record never carry over for these keys.
            initialValues.put(PersonInfoTable.FIRST_NAME.getCOLUMN_NAME(),
                    pi.firstName);
            initialValues.put(PersonInfoTable.LAST_NAME.getCOLUMN_NAME(),
                    pi.lastName);
            initialValues.put(PersonInfoTable.ALARM_CODE.getCOLUMN_NAME(),
                    pi.alarmCode);
            initialValues.put(PersonInfoTable.ADDRESS.getCOLUMN_NAME(),
                    pi.address);
            initialValues.put(PersonInfoTable.CITY.getCOLUMN_NAME(), pi.city);
            initialValues.put(PersonInfoTable.ZIP_CODE.getCOLUMN_NAME(),
                    pi.zipCode);
            initialValues.put(PersonInfoTable.PHONE_NO.getCOLUMN_NAME(),
                    pi.phoneNo);
            initialValues.put(PersonInfoTable.KEY_INFO.getCOLUMN_NAME(),
                    pi.keyInfo);
            initialValues.put(PersonInfoTable.DOOR_CODE.getCOLUMN_NAME(),
                    pi.doorCode);
            initialValues.put(PersonInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(),
                    pi.importantNotes);
            initialValues.put(PersonInfoTable.ROUTE_DESC.getCOLUMN_NAME(),
                    pi.routeDescription);
            // RFIDs are stored lower-cased, so "AB12" is stored as "ab12". The RFID lookup binds
            // its argument unchanged, so it matches only lower-case input.
            String rfidSet = null;
            if (pi.rfid != null)
                rfidSet = pi.rfid.toLowerCase();
            initialValues.put(PersonInfoTable.RFID.getCOLUMN_NAME(), rfidSet);
            initialValues.put(PersonInfoTable.SSN.getCOLUMN_NAME(), pi.ssn);
            initialValues.put(
                    PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME(),
                    pi.personKeyId);
            // Flags are stored as the text "1" or "0", the form getCursorBoolean reads back, where
            // only "1" counts as true.
            initialValues
                    .put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1" : "0");
            initialValues
                    .put(PersonInfoTable.OWNER.getCOLUMN_NAME(), owner);
            initialValues
                    .put(PersonInfoTable.DELETE_NAME.getCOLUMN_NAME(), pi.delete ? "1"
                            : "0");
            // The delete date is stored as milliseconds text, or "0" when there is no date.
            // getCursorDate turns 0 back into null.
            initialValues.put(PersonInfoTable.DELETE_DATE.getCOLUMN_NAME(),
                    pi.deleteDate == null ? "0" : String.valueOf(pi.deleteDate
                            .getTime()));
            initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), pi.mainLock ? "1"
                    : "0");
            initialValues.put(PersonInfoTable.LOCK_VALUE.getCOLUMN_NAME(),
                    String.valueOf(pi.mainLockValue));

            // Relatives are packed as "name,phone;" entries by getRelatives, which also writes the
            // placeholder tag into the passed objects for empty fields.
            String relativeInfo = getRelatives(pi.relatives);
            initialValues.put(PersonInfoTable.RELATIVES_INFO.getCOLUMN_NAME(),
                    relativeInfo);

            initialValues.put(PersonInfoTable.HAS_NOTES.getCOLUMN_NAME(), pi.hasNotes ? "1"
                    : "0");
            // showAllServices is stored as its decimal text, for example 1 as "1", and read back
            // with Integer.parseInt.
            initialValues.put(PersonInfoTable.SHOW_ALLSERVICES.getCOLUMN_NAME(),
                    pi.showAllServices + "");
            String serviceIDs = getGrantedServiceIDs(pi.grantedServicesId);
            initialValues.put(PersonInfoTable.GRANTED_SERVICES.getCOLUMN_NAME(),
                    serviceIDs);

            // A failure to clear the previous record's bindings is logged and binding continues,
            // overwriting each position anyway.
            try {
                insertStmt.clearBindings();
            } catch (Exception ex) {
                EventLog.add("exception in: " + ex);
            }
            // Binds positions 1 to n in the same COLUMNS order used to build the statement. A null
            // or absent value is bound as an empty string, not SQL NULL, so a consumer without an
            // alarm code is stored with '' and matches deleteAllPersonInfoWithoutAlarmCode.
            int i = 1;
            for (final String col : Arrays.asList(PersonInfoTable.COLUMNS)
                    .subList(1, PersonInfoTable.COLUMNS.length)) {
                String initialValue = initialValues.get(col);
                if (initialValue == null)
                    initialValue = "";
                insertStmt.bindString(i, initialValue);
                ++i;
            }
            personId = insertStmt.executeInsert();
        } else {
            updateServiceConsumer(pi, db);
        }
        return personId;
    }

    /**
     * Writes only the remove-protected flag, on rows matching the consumer's person key and SSN,
     * regardless of owner. When both are non-empty, both must match: key K and SSN S give "<person
     * key>=? AND <ssn>=?" with arguments [K, S]. When only one is set, only that one is used.
     */
    public void setDeleteProtected(ServiceConsumer pi) {
        StringBuilder whereClause = new StringBuilder();
        Vector<String> whereArgs = new Vector<String>();
        int count = 0;
        if (pi.personKeyId != null && pi.personKeyId.length() > 0) {
            count++;
            whereClause.append(PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + "=?");
            whereArgs.add(pi.personKeyId);
        }
        if (pi.ssn != null && pi.ssn.length() > 0) {
            if (count > 0)
                whereClause.append(" AND ");
            count++;
            whereClause.append(PersonInfoTable.SSN.getCOLUMN_NAME() + "=?");
            whereArgs.add(pi.ssn);
        }
        whereClause.append("");
        ContentValues initialValues = new ContentValues();

        initialValues.put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1"
                : "0");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The number of rows changed goes into the event log below; 0 means no row matched.
        int res = db.update(PersonInfoTable.TABLE_NAME, initialValues,
                whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        DatabaseManager.getInstance().closeDatabase();
        EventLog.add("setDeleteProtected: " + res + " was protected.");

    }

    /**
     * Uses the same person-key and SSN matching as setDeleteProtected, and writes only the
     * main-lock flag as "1" or "0".
     */
    public void setMainLock(ServiceConsumer pi) {
        StringBuilder whereClause = new StringBuilder();
        Vector<String> whereArgs = new Vector<String>();
        int count = 0;
        if (pi.personKeyId != null && pi.personKeyId.length() > 0) {
            count++;
            whereClause.append(PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + "=?");
            whereArgs.add(pi.personKeyId);
        }
        if (pi.ssn != null && pi.ssn.length() > 0) {
            if (count > 0)
                whereClause.append(" AND ");
            count++;
            whereClause.append(PersonInfoTable.SSN.getCOLUMN_NAME() + "=?");
            whereArgs.add(pi.ssn);
        }
        whereClause.append("");
        ContentValues initialValues = new ContentValues();

        initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), pi.mainLock ? "1" : "0");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int res = db.update(PersonInfoTable.TABLE_NAME, initialValues,
                whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        DatabaseManager.getInstance().closeDatabase();
        EventLog.add("setmainlock: " + res + " mainlock.");
    }

    /**
     * Uses the same person-key and SSN matching, and writes only the lock value. The value is put
     * as an integer here, while the insert path stores its decimal text.
     */
    public void setMainLockValue(ServiceConsumer pi) {
        StringBuilder whereClause = new StringBuilder();
        Vector<String> whereArgs = new Vector<String>();
        int count = 0;
        if (pi.personKeyId != null && pi.personKeyId.length() > 0) {
            count++;
            whereClause.append(PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + "=?");
            whereArgs.add(pi.personKeyId);
        }
        if (pi.ssn != null && pi.ssn.length() > 0) {
            if (count > 0)
                whereClause.append(" AND ");
            count++;
            whereClause.append(PersonInfoTable.SSN.getCOLUMN_NAME() + "=?");
            whereArgs.add(pi.ssn);
        }
        whereClause.append("");
        ContentValues initialValues = new ContentValues();

        initialValues.put(PersonInfoTable.LOCK_VALUE.getCOLUMN_NAME(), pi.mainLockValue);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int res = db.update(PersonInfoTable.TABLE_NAME, initialValues,
                whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        DatabaseManager.getInstance().closeDatabase();
        EventLog.add("setmainlockValue: " + res + " mainlock.");
    }

    /**
     * Sets the main-lock column to the given integer on this owner's row with the given person
     * key. Unlike the setters above, the match also includes the owner.
     */
    public void updateMainLock(String serverID, int mainLock) {
        String whereClause = PersonInfoTable.OWNER.getCOLUMN_NAME()
                + " = ? And "
                + PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() + "= ?";
        String whereArgs[] = { owner, serverID };

        ContentValues initialValues = new ContentValues();

        initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), mainLock);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int res = db.update(PersonInfoTable.TABLE_NAME, initialValues,
                whereClause, whereArgs);
        DatabaseManager.getInstance().closeDatabase();
        EventLog.add("updateMainLock: " + res);
    }

    /**
     * Writes the delete flag, the delete date in milliseconds ("0" when absent) and the protection
     * flag in one update, using person-key and SSN matching. Flagged rows with an older date are
     * later removed by deleteAllEnteriesSetToDeleted.
     */
    public void setDeleted(ServiceConsumer pi) {
        StringBuilder whereClause = new StringBuilder();
        Vector<String> whereArgs = new Vector<String>();
        int count = 0;
        if (pi.personKeyId != null && pi.personKeyId.length() > 0) {
            count++;
            whereClause.append(PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + "=?");
            whereArgs.add(pi.personKeyId);
        }
        if (pi.ssn != null && pi.ssn.length() > 0) {
            if (count > 0)
                whereClause.append(" AND ");
            count++;
            whereClause.append(PersonInfoTable.SSN.getCOLUMN_NAME() + "=?");
            whereArgs.add(pi.ssn);
        }
        whereClause.append("");
        ContentValues initialValues = new ContentValues();
        initialValues.put(PersonInfoTable.DELETE_NAME.getCOLUMN_NAME(), pi.delete ? "1"
                : "0");
        initialValues.put(PersonInfoTable.DELETE_DATE.getCOLUMN_NAME(),
                pi.deleteDate == null ? "0" : String.valueOf(pi.deleteDate
                        .getTime()));
        initialValues.put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1"
                : "0");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int res = db.update(PersonInfoTable.TABLE_NAME, initialValues,
                whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        DatabaseManager.getInstance().closeDatabase();
        EventLog.add("setDelete: " + res + " was to delete.");
    }

    /**
     * Rewrites the consumer's row from every field except the alarm code, which serves only to
     * find the row. Person key and SSN are used together to find it, and the alarm code only when
     * both are empty. If no row is updated, the consumer is inserted through the public insert
     * instead. The result is the row id read back or inserted, or -1 when nothing is read back or
     * the insert throws an IOException.
     */
    public long updateServiceConsumer(final ServiceConsumer pi,
                                      SQLiteDatabase db) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(PersonInfoTable.FIRST_NAME.getCOLUMN_NAME(),
                pi.firstName);
        initialValues.put(PersonInfoTable.LAST_NAME.getCOLUMN_NAME(),
                pi.lastName);
        initialValues.put(PersonInfoTable.ADDRESS.getCOLUMN_NAME(), pi.address);
        initialValues.put(PersonInfoTable.CITY.getCOLUMN_NAME(), pi.city);
        initialValues.put(PersonInfoTable.ZIP_CODE.getCOLUMN_NAME(), pi.zipCode);
        initialValues.put(PersonInfoTable.PHONE_NO.getCOLUMN_NAME(), pi.phoneNo);
        initialValues.put(PersonInfoTable.KEY_INFO.getCOLUMN_NAME(), pi.keyInfo);
        initialValues
                .put(PersonInfoTable.DOOR_CODE.getCOLUMN_NAME(), pi.doorCode);
        initialValues.put(PersonInfoTable.IMPORTANT_NOTES.getCOLUMN_NAME(),
                pi.importantNotes);
        initialValues.put(PersonInfoTable.ROUTE_DESC.getCOLUMN_NAME(),
                pi.routeDescription);
        String rfidSet = null;
        if (pi.rfid != null)
            rfidSet = pi.rfid.toLowerCase();
        initialValues.put(PersonInfoTable.RFID.getCOLUMN_NAME(), rfidSet);
        initialValues.put(PersonInfoTable.SSN.getCOLUMN_NAME(), pi.ssn);
        initialValues.put(PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME(),
                pi.personKeyId);
        initialValues.put(PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME(), pi.deleteProtected ? "1"
                : "0");
        initialValues
                .put(PersonInfoTable.OWNER.getCOLUMN_NAME(), owner);
        initialValues.put(PersonInfoTable.DELETE_NAME.getCOLUMN_NAME(), pi.delete ? "1"
                : "0");
        initialValues.put(PersonInfoTable.DELETE_DATE.getCOLUMN_NAME(),
                pi.deleteDate == null ? "0" : String.valueOf(pi.deleteDate
                        .getTime()));
        initialValues.put(PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(), pi.mainLock ? "1"
                : "0");
        initialValues.put(PersonInfoTable.LOCK_VALUE.getCOLUMN_NAME(),
                String.valueOf(pi.mainLockValue));
        String relativeInfo = getRelatives(pi.relatives);
        initialValues.put(PersonInfoTable.RELATIVES_INFO.getCOLUMN_NAME(),
                relativeInfo);
        initialValues.put(PersonInfoTable.HAS_NOTES.getCOLUMN_NAME(), pi.hasNotes ? "1"
                : "0");
        // Stored as an integer on this path, while the insert path stores the decimal text. Both
        // read back through Integer.parseInt on the text form.
        initialValues.put(PersonInfoTable.SHOW_ALLSERVICES.getCOLUMN_NAME(),
                pi.showAllServices);
        String serviceIDs = getGrantedServiceIDs(pi.grantedServicesId);
        initialValues.put(PersonInfoTable.GRANTED_SERVICES.getCOLUMN_NAME(),
                serviceIDs);

        StringBuilder whereClause = new StringBuilder();
        Vector<String> whereArgs = new Vector<String>();
        int count = 0;
        if (pi.personKeyId != null && pi.personKeyId.length() > 0) {
            count++;
            whereClause.append(PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + "=?");
            whereArgs.add(pi.personKeyId);
        }
        if (pi.ssn != null && pi.ssn.length() > 0) {
            if (count > 0)
                whereClause.append(" AND ");
            count++;
            whereClause.append(PersonInfoTable.SSN.getCOLUMN_NAME() + "=?");
            whereArgs.add(pi.ssn);
        }
        // The alarm code becomes the match only when neither SSN nor person key is set. count
        // stays 0 in that case, which sends the read-back below straight to the alarm-code lookup.
        if (TextUtils.isEmpty(pi.ssn) && TextUtils.isEmpty(pi.personKeyId) &&
                (pi.alarmCode != null && pi.alarmCode.length() > 0)) {
            if (count == 0) {
                whereClause.append(PersonInfoTable.ALARM_CODE
                        .getCOLUMN_NAME() + "=?");
                whereArgs.add(pi.alarmCode);
            }
        }
        whereClause.append("");
        int res = db.update(PersonInfoTable.TABLE_NAME, initialValues,
                whereClause.toString(), whereArgs.toArray(new String[whereArgs.size()]));
        long personId = -1;
        // After rows were updated, the id is read back by SSN if one is set, else by person key,
        // when either was matched above. Otherwise, if an alarm code is set, it is read back by it.
        // personId stays -1 when no row is read back.
        if (res > 0) {
            Cursor c2 = getPersonInfoCursorByIds(pi.ssn,
                    String.valueOf(pi.personKeyId), db);
            if (count > 0 && c2.moveToFirst()) {
                personId = Long.parseLong(PersonInfoStorage.getCursorString(
                        c2, PersonInfoTable.ID));
            } else if(pi.alarmCode != null) {
                c2.close();
                c2 = getPersonInfoCursorByAlarmCode(pi.alarmCode, db);
                if(c2.moveToFirst()) {
                    personId = Long.parseLong(PersonInfoStorage.getCursorString(
                            c2, PersonInfoTable.ID));
                }
                else {
                    EventLog.add("getSimpleAlarmFromCursor: Couldn't retrieve user");
                }
            }
            if (c2 != null)
                c2.close();
        } else {
            // No row matched, so the consumer is inserted in a separate transaction, and the id it
            // returns is used.
            try {
                personId = insertPersonInfo(pi);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return personId;
    }

    /**
     * Deletes every row of every owner, since the where clause "1" is true for each row. A
     * SQLException is logged, not thrown.
     */
    public void deleteAllPersonInfo() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance()
                    .openDatabase();
            db.delete(PersonInfoTable.TABLE_NAME, "1", null);
        } catch (SQLException ex) {
            Log.d(TAG, "Failed to delete person info. " + ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Removes rows of all owners whose alarm code is the empty string, which is what the insert
     * binds when a consumer has none. A SQLException is logged only.
     */
    public void deleteAllPersonInfoWithoutAlarmCode() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance()
                    .openDatabase();
            db.delete(PersonInfoTable.TABLE_NAME,
                    PersonInfoTable.ALARM_CODE.getCOLUMN_NAME() + "=''" ,null);
        } catch (SQLException ex) {
            Log.d(TAG, "Failed to delete person info. " + ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Removes rows of all owners whose protection flag is not 1. Inserts store "1" or "0", so rows
     * stored with "0" are deleted and protected rows stay. The removed count goes into the event
     * log.
     */
    public void deleteAllPersonInfoExceptProtected() {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance()
                    .openDatabase();
            int count = db.delete(PersonInfoTable.TABLE_NAME,
                    PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME() + "<>1", null);
            EventLog.add("PIS:deleteAllPersonInfoExceptProtected: Removed " + count + " rows from db");
        } catch (SQLException ex) {
            Log.d(TAG, "Failed to delete person info. " + ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes rows of all owners that are flagged for deletion and whose stored delete date in
     * milliseconds is before the given date. With a date at 5000 ms, a flagged row stored with
     * 4000 is removed and one with 6000 is kept. A flagged row with no date is stored as 0 and is
     * removed too. The millisecond value is written into the SQL as a number literal.
     */
    public void deleteAllEnteriesSetToDeleted(Date date) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance()
                    .openDatabase();
            String selection = PersonInfoTable.DELETE_NAME
                    .getCOLUMN_NAME() + "=1 AND" + "("
                    + PersonInfoTable.DELETE_DATE.getCOLUMN_NAME() + "<" + date.getTime() + ")";
            int count = db.delete(PersonInfoTable.TABLE_NAME, selection,
                    null);
            EventLog.add("deleteAllEnteriesSetToDeleted: Removed " + count + " rows from db");
        } catch (SQLException ex) {
            Log.d(TAG, "Failed to delete person info. " + ex.getMessage());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds a search-suggestion cursor for this owner. A non-blank query is a prefix match on
     * first name, last name, city, address and main-lock, and a blank or null query returns every
     * row of the owner. Results are ordered by first name, last name and person key, then copied
     * into a MatrixCursor with the icon column turned into a resource URI. An empty result gives
     * one placeholder row instead.
     */
    public Cursor searchPersonInfo(final String query) {
        // Owner is re-read from the logged-in user on every search and becomes empty when nobody
        // is logged in, so results follow the current login.
        owner = LoggedInUser.getInstance().user == null ? ""
                : LoggedInUser.getInstance().user.name;
        if (owner.length() <= 0) {
            EventLog.add("OWNER LEn" + owner.length());
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        }
        String selection;
        String[] selectionArgs = null;
        if (query != null && query.trim().length() > 0) {

            String[] queryColumns = new String[] {
                    PersonInfoTable.FIRST_NAME.getCOLUMN_NAME(),
                    PersonInfoTable.LAST_NAME.getCOLUMN_NAME(),
                    PersonInfoTable.CITY.getCOLUMN_NAME(),
                    PersonInfoTable.ADDRESS.getCOLUMN_NAME(),
                    PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME(),
            };
            StringBuilder sb = new StringBuilder();
            // Joins the columns with " LIKE ? OR " twice. With the five columns this gives ten
            // placeholders: c1 LIKE ? OR … c5 LIKE ? OR c1 LIKE ? OR … c5 LIKE ?.
            sb.append(TextUtils.join(" LIKE ? OR ", queryColumns))
                    .append(" LIKE ? OR ")
                    .append(TextUtils.join(" LIKE ? OR ", queryColumns))
                    .append(" LIKE ? ");
            selection = "(" + sb.toString() + ") AND "
                    + PersonInfoTable.OWNER.getCOLUMN_NAME() + "=?";

            // one LIKE argument per column (twice), then the owner
            selectionArgs = new String[queryColumns.length*2 + 1];
            // Runs for i = 0 and i = 5, filling indexes 0 to 9 with query + "%", a prefix pattern.
            // Query "ab" matches "abc", and also "ABC" because SQLite's LIKE ignores ASCII case by
            // default. The step of 5 equals the column count, so the ten slots are filled exactly
            // only while there are five columns.
            for (int i = 0; i < queryColumns.length*2; i += 5) {
                selectionArgs[i] = query+"%";
                selectionArgs[i+1] = query+"%";
                selectionArgs[i+2] = query+"%";
                selectionArgs[i+3] = query+"%";
                selectionArgs[i+4] = query+"%";
            }
            // The owner takes the last slot, matching the trailing "owner=?" of the selection.
            selectionArgs[selectionArgs.length - 1] = owner;
        } else {
            selection = PersonInfoTable.OWNER.getCOLUMN_NAME()
                    + "=?";
            selectionArgs = new String[] { owner };
        }
        // Columns of the returned cursor, in the order each copied row is filled below.
        String[] columns = {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_ICON_1
        };
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        HashMap<String, String> map = new HashMap<String, String>();
        // Maps each requested suggestion column to an SQL expression. Text 1 is "first last", text
        // 2 is "address, city", both ids are the table rowid, and the icon column carries the raw
        // main-lock value, which the copy loop converts.
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "(" + PersonInfoTable.FIRST_NAME.getCOLUMN_NAME()
                + " || \" \" || "
                + PersonInfoTable.LAST_NAME.getCOLUMN_NAME() + ") AS "
                + SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
                PersonInfoTable.ADDRESS.getCOLUMN_NAME() + " || \", \" || "
                + PersonInfoTable.CITY.getCOLUMN_NAME() + " AS "
                + SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "rowid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        map.put(SearchManager.SUGGEST_COLUMN_ICON_1,
                PersonInfoTable.MAIN_LOCK.getCOLUMN_NAME()
                + " AS " + SearchManager.SUGGEST_COLUMN_ICON_1);
        builder.setTables(PersonInfoTable.TABLE_NAME);
        builder.setProjectionMap(map);

        // The database opened here stays open until one of the two closeDatabase calls below.
        final Cursor c = builder.query(DatabaseManager.getInstance()
                .openDatabase(), columns, selection, selectionArgs,
                PersonInfoTable.FIRST_NAME.getCOLUMN_NAME() + ","
                        + PersonInfoTable.LAST_NAME.getCOLUMN_NAME()
                        + ","
                        + PersonInfoTable.PERSON_KEY_ID
                        .getCOLUMN_NAME(),
                null, null);
        // With no match, the query cursor and database are released early and a single row is
        // returned: id -1, the no-match string, empty text 2, data id -1 and no icon.
        if (c.getCount() == 0) {
            c.close();
            DatabaseManager.getInstance().closeDatabase();
            MatrixCursor results = new MatrixCursor(columns, 1);

            results.addRow(new Object[] { -1,
                    mCtx.getString(R.string.no_matching_consumer_found), "", -1, "" });
            return results;
        }
        final MatrixCursor results = new MatrixCursor(columns);
        // Copies each row column by column. Every column except the icon is read as a string.
        while (c.moveToNext()) {
            final Vector<String> columnValues = new Vector<String>();
            for (int index = 0; index < columns.length; index++) {
                if (columns[index]
                        .compareTo(SearchManager.SUGGEST_COLUMN_ICON_1) == 0) {
                    // A main-lock value above 0 picks the locked-user drawable and anything else
                    // the plain one. Either way, the value becomes an android.resource URI holding
                    // the drawable's resource id.
                    if (c.getInt(c.getColumnIndexOrThrow(columns[index])) > 0) {
                        int flagImageID = R.drawable.userwithlock;
                        String flagUriStr = ContentResolver.SCHEME_ANDROID_RESOURCE
                                + "://se.stt.sttmobile/" + flagImageID;
                        columnValues.add(flagUriStr);
                    } else {
                        int flagImageID = R.drawable.usernew;
                        String flagUriStr = ContentResolver.SCHEME_ANDROID_RESOURCE
                                + "://se.stt.sttmobile/" + flagImageID;
                        columnValues.add(flagUriStr);
                    }
                } else {
                    String colValue = c.getString(c
                            .getColumnIndexOrThrow(columns[index]));
                    columnValues.add(colValue);
                }
            }
            results.addRow(columnValues);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return results;
    }

    /**
     * Returns this owner's rows whose RFID equals the argument exactly, refilling the owner first
     * if it is empty. The caller closes the returned cursor.
     */
    public Cursor getPersonInfoCursorByRfid(String rfid, SQLiteDatabase db) {
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        String selection = PersonInfoTable.RFID.getCOLUMN_NAME()
                + " = ? AND "
                + PersonInfoTable.OWNER.getCOLUMN_NAME()
                + "=?";
        String selectionArgs[] = { rfid, owner };
        Cursor cursor = db.query(PersonInfoTable.TABLE_NAME, null, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Returns this owner's rows with the given person key, refilling the owner first if it is
     * empty. The caller closes the cursor.
     */
    public Cursor getPersonInfoCursorByPersonKeyId(String personKeyId, SQLiteDatabase db) {
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        String selection = PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                + " = ? AND "
                + PersonInfoTable.OWNER.getCOLUMN_NAME()
                + "=?";
        String selectionArgs[] = { personKeyId, owner };
        Cursor cursor = db.query(PersonInfoTable.TABLE_NAME, null, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Returns this owner's rows with the given SSN. The private insert uses it to decide between
     * inserting and updating.
     */
    public Cursor getPersonInfoCursorBySsn(String ssn, SQLiteDatabase db) {
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        String selection = PersonInfoTable.SSN.getCOLUMN_NAME()
                + " = ? AND "
                + PersonInfoTable.OWNER.getCOLUMN_NAME()
                + "=?";
        String selectionArgs[] = { ssn, owner };
        Cursor cursor = db.query(PersonInfoTable.TABLE_NAME, null, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Returns this owner's row with the given table ID, passed as text.
     */
    public Cursor getPersonInfoCursorByRowId(String rowId, SQLiteDatabase db) {
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        String selection = PersonInfoTable.ID.getCOLUMN_NAME()
                + " = ? AND "
                + PersonInfoTable.OWNER.getCOLUMN_NAME()
                + "=?";
        String selectionArgs[] = { rowId, owner };
        Cursor cursor = db.query(PersonInfoTable.TABLE_NAME, null, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Returns this owner's rows with the given alarm code. updateServiceConsumer uses it to read
     * back a row that was matched by alarm code.
     */
    public Cursor getPersonInfoCursorByAlarmCode(String alarmCode, SQLiteDatabase db) {
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        String selection = PersonInfoTable.ALARM_CODE.getCOLUMN_NAME()
                + " = ? AND "
                + PersonInfoTable.OWNER.getCOLUMN_NAME()
                + "=?";
        String selectionArgs[] = { alarmCode, owner };
        Cursor cursor = db.query(PersonInfoTable.TABLE_NAME, null, selection,
                selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * A non-empty SSN takes precedence, and otherwise the lookup is by person key.
     */
    public Cursor getPersonInfoCursorByIds(String ssn, String personId, SQLiteDatabase db) {
        return (ssn != null && ssn.length() > 0 ? getPersonInfoCursorBySsn(
                ssn, db) : getPersonInfoCursorByPersonKeyId(personId, db));
    }

    /**
     * Returns all of this owner's rows grouped by person key, so at most one row comes back per
     * key. SQLite picks which row of a group is returned.
     */
    public Cursor getAllPersonInfo(SQLiteDatabase db) {
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        String selection = PersonInfoTable.OWNER.getCOLUMN_NAME()
                + "= ?";
        String selectionArgs[] = { owner };
        Cursor cursor = db.query(PersonInfoTable.TABLE_NAME, null, selection,
                selectionArgs, PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME(),
                null, null);
        return cursor;
    }

    /**
     * Returns the same grouped rows of the owner, ordered by last name.
     */
    public Cursor getAllPersonInfoByLastName(SQLiteDatabase db) {
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        if (owner.length() <= 0)
            owner = LoggedInUser.getInstance().user == null ? ""
                    : LoggedInUser.getInstance().user.name;
        String selection = PersonInfoTable.OWNER.getCOLUMN_NAME()
                + "= ?";
        String selectionArgs[] = { owner };
        Cursor cursor = db.query(PersonInfoTable.TABLE_NAME, null, selection,
                selectionArgs, PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME(),
                null, PersonInfoTable.LAST_NAME.getCOLUMN_NAME());
        return cursor;
    }

    /**
     * Reads the cursor's first row, or returns null when the cursor is empty.
     */
    public static ServiceConsumer getPersonInfoFromCursor(Cursor c) {
        return getPersonInfoFromCursor(c, true);
    }

    /**
     * Builds one consumer per row, starting from the first. An empty cursor is closed and null is
     * returned. A non-empty cursor is left open, positioned after the last row, for the caller to
     * close.
     */
    public Vector<ServiceConsumer> getUsers(Cursor c) {
        Vector<ServiceConsumer> v = new Vector<ServiceConsumer>();

        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ServiceConsumer pi = new ServiceConsumer();
                pi.ssn = PersonInfoStorage.getCursorString(c, PersonInfoTable.SSN);
                pi.alarmCode = PersonInfoStorage.getCursorString(c, PersonInfoTable.ALARM_CODE);
                pi.rfid = PersonInfoStorage.getCursorString(c, PersonInfoTable.RFID);
                pi.firstName = PersonInfoStorage.getCursorString(c, PersonInfoTable.FIRST_NAME);
                pi.lastName = PersonInfoStorage.getCursorString(c, PersonInfoTable.LAST_NAME);
                pi.address = PersonInfoStorage.getCursorString(c, PersonInfoTable.ADDRESS);
                pi.zipCode = PersonInfoStorage.getCursorString(c, PersonInfoTable.ZIP_CODE);
                pi.city = PersonInfoStorage.getCursorString(c, PersonInfoTable.CITY);
                pi.phoneNo = PersonInfoStorage.getCursorString(c, PersonInfoTable.PHONE_NO);
                pi.keyInfo = PersonInfoStorage.getCursorString(c, PersonInfoTable.KEY_INFO);
                pi.doorCode = PersonInfoStorage.getCursorString(c, PersonInfoTable.DOOR_CODE);
                pi.importantNotes = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.IMPORTANT_NOTES);
                pi.routeDescription = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.ROUTE_DESC);
                pi.id = Integer.parseInt(PersonInfoStorage.getCursorString(c, PersonInfoTable.ID));
                pi.personKeyId = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.PERSON_KEY_ID);
                pi.deleteProtected = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.REMOVE_PROTECTED);
                pi.delete = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.DELETE_NAME);
                pi.deleteDate = PersonInfoStorage.getCursorDate(c,
                        PersonInfoTable.DELETE_DATE);
                pi.mainLock = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.MAIN_LOCK);
                // Lock value, show-all-services and ID must hold integer text. Anything else
                // throws NumberFormatException and ends the whole conversion.
                pi.mainLockValue = Integer.parseInt(PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.LOCK_VALUE));
                String relatives = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.RELATIVES_INFO);
                pi.relatives = getVectorRelatives(relatives);
                pi.hasNotes = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.HAS_NOTES);
                pi.showAllServices = Integer.parseInt(PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.SHOW_ALLSERVICES));
                String grantedServiceIds = PersonInfoStorage.getCursorString(
                        c, PersonInfoTable.GRANTED_SERVICES);
                pi.grantedServicesId = getGrantedServiceIDVector(grantedServiceIds);
                v.add(pi);
                c.moveToNext();
            }
        } else {
            c.close();
            return null;
        }
        return v;
    }

    /**
     * Works like getUsers but also loads each consumer's locks from the given database by person
     * key. An empty cursor returns null without being closed, and the caller closes the cursor in
     * either case.
     */
    public Vector<ServiceConsumer> getUsersAndLocks(Cursor c, SQLiteDatabase db) {
        Vector<ServiceConsumer> v = new Vector<ServiceConsumer>();

        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ServiceConsumer pi = new ServiceConsumer();
                pi.ssn = PersonInfoStorage.getCursorString(c, PersonInfoTable.SSN);
                pi.alarmCode = PersonInfoStorage.getCursorString(c, PersonInfoTable.ALARM_CODE);
                pi.rfid = PersonInfoStorage.getCursorString(c, PersonInfoTable.RFID);
                pi.firstName = PersonInfoStorage.getCursorString(c, PersonInfoTable.FIRST_NAME);
                pi.lastName = PersonInfoStorage.getCursorString(c, PersonInfoTable.LAST_NAME);
                pi.address = PersonInfoStorage.getCursorString(c, PersonInfoTable.ADDRESS);
                pi.zipCode = PersonInfoStorage.getCursorString(c, PersonInfoTable.ZIP_CODE);
                pi.city = PersonInfoStorage.getCursorString(c, PersonInfoTable.CITY);
                pi.phoneNo = PersonInfoStorage.getCursorString(c, PersonInfoTable.PHONE_NO);
                pi.keyInfo = PersonInfoStorage.getCursorString(c, PersonInfoTable.KEY_INFO);
                pi.doorCode = PersonInfoStorage.getCursorString(c, PersonInfoTable.DOOR_CODE);
                pi.importantNotes = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.IMPORTANT_NOTES);
                pi.routeDescription = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.ROUTE_DESC);
                pi.id = Integer.parseInt(PersonInfoStorage.getCursorString(c, PersonInfoTable.ID));
                pi.personKeyId = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.PERSON_KEY_ID);
                pi.deleteProtected = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.REMOVE_PROTECTED);
                pi.delete = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.DELETE_NAME);
                pi.deleteDate = PersonInfoStorage.getCursorDate(c,
                        PersonInfoTable.DELETE_DATE);
                pi.mainLock = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.MAIN_LOCK);
                pi.mainLockValue = Integer.parseInt(PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.LOCK_VALUE));
                String relatives = PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.RELATIVES_INFO);
                pi.relatives = getVectorRelatives(relatives);
                pi.hasNotes = PersonInfoStorage.getCursorBoolean(c,
                        PersonInfoTable.HAS_NOTES);
                pi.showAllServices = Integer.parseInt(PersonInfoStorage.getCursorString(c,
                        PersonInfoTable.SHOW_ALLSERVICES));
                String grantedServiceIds = PersonInfoStorage.getCursorString(
                        c, PersonInfoTable.GRANTED_SERVICES);
                pi.grantedServicesId = getGrantedServiceIDVector(grantedServiceIds);

                // A new LockInfoStorage is made for each row, and its lock cursor is closed once
                // converted.
                LockInfoStorage lis = new LockInfoStorage(mCtx);
                Cursor lockInfoCursor = lis.getLockByServerPersonId(
                        pi.personKeyId, db);
                if (lockInfoCursor != null) {
                    pi.lockInfos = LockInfoStorage
                            .getVectorLockInfoFromCursor(lockInfoCursor);
                    if (lockInfoCursor != null)
                        lockInfoCursor.close();
                }

                v.add(pi);
                c.moveToNext();
            }
        } else
            return null;
        return v;
    }

    /**
     * With moveToFirst false, the cursor's current row is read where it stands, so callers can
     * iterate themselves. With true, an empty cursor gives null.
     */
    public static ServiceConsumer getPersonInfoFromCursor(final Cursor c,
                                                          boolean moveToFirst) {
        final ServiceConsumer pi;
        if (moveToFirst && !c.moveToFirst())
            pi = null;
        else {
            pi = new ServiceConsumer();

            pi.ssn = PersonInfoStorage.getCursorString(c, PersonInfoTable.SSN);
            pi.alarmCode = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.ALARM_CODE);
            pi.rfid = PersonInfoStorage.getCursorString(c, PersonInfoTable.RFID);
            pi.firstName = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.FIRST_NAME);
            pi.lastName = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.LAST_NAME);
            pi.address = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.ADDRESS);
            pi.zipCode = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.ZIP_CODE);
            pi.city = PersonInfoStorage.getCursorString(c, PersonInfoTable.CITY);
            pi.phoneNo = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.PHONE_NO);
            pi.keyInfo = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.KEY_INFO);
            pi.doorCode = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.DOOR_CODE);
            pi.importantNotes = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.IMPORTANT_NOTES);
            pi.routeDescription = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.ROUTE_DESC);
            pi.id = Integer.parseInt(PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.ID));
            pi.personKeyId = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.PERSON_KEY_ID);
            pi.deleteProtected = PersonInfoStorage.getCursorBoolean(c,
                    PersonInfoTable.REMOVE_PROTECTED);
            pi.delete = PersonInfoStorage.getCursorBoolean(c,
                    PersonInfoTable.DELETE_NAME);
            pi.deleteDate = PersonInfoStorage.getCursorDate(c,
                    PersonInfoTable.DELETE_DATE);
            pi.mainLock = PersonInfoStorage.getCursorBoolean(c,
                    PersonInfoTable.MAIN_LOCK);
            pi.mainLockValue = Integer.parseInt(PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.LOCK_VALUE));
            String relatives = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.RELATIVES_INFO);
            pi.relatives = getVectorRelatives(relatives);
            pi.hasNotes = PersonInfoStorage.getCursorBoolean(c,
                    PersonInfoTable.HAS_NOTES);
            pi.showAllServices = Integer.parseInt(PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.SHOW_ALLSERVICES));
            String grantedServiceIds = PersonInfoStorage.getCursorString(c,
                    PersonInfoTable.GRANTED_SERVICES);
            pi.grantedServicesId = getGrantedServiceIDVector(grantedServiceIds);
        }
        return pi;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column, for
     * example with a projection that leaves it out.
     */
    public static String getCursorString(final Cursor c,
                                         final PersonInfoTable col) {
        return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
    }

    /**
     * Only the exact text "1" is true; "0" or any other text is false.
     */
    public static boolean getCursorBoolean(final Cursor c,
                                           final PersonInfoTable col) {
        return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()))
                .equals("1") ? true : false;
    }

    /**
     * Parses milliseconds. 0 means no date and gives null, matching the "0" that writes store for
     * a missing delete date.
     */
    public static Date getCursorDate(final Cursor c, final PersonInfoTable col) {
        String s = getCursorString(c, col);
        Long l = Long.parseLong(s);

        return l == 0 ? null : new Date(l);
    }

    /**
     * Packs relatives as "name,phone;" entries. An empty name or phone is replaced by INFO_TAG,
     * also inside the passed objects, so every entry keeps two parts: name "X" with no phone
     * becomes "X,<INFO_TAG>;". A null or empty vector, or any exception, gives "".
     */
    private static String getRelatives(Vector<RelativeInfo> relatives) {
        if (relatives != null) {
            int size = relatives.size();
            try {
                if (size > 0) {
                    StringBuilder relativesInfo = new StringBuilder();
                    for (RelativeInfo info : relatives) {
                        if (TextUtils.isEmpty(info.mName))
                            info.mName = INFO_TAG;
                        relativesInfo.append(info.mName).append(",");
                        if (TextUtils.isEmpty(info.mPhoneNumber))
                            info.mPhoneNumber = INFO_TAG;
                        relativesInfo.append(info.mPhoneNumber).append(";");
                    }
                    return relativesInfo.toString();
                }
            } catch (Exception ex) {
            }
        }
        return "";
    }

    /**
     * Reverses getRelatives. It splits on runs of ';', then each entry on runs of ',', and turns
     * INFO_TAG back into "". A null or empty string gives null.
     */
    private static Vector<RelativeInfo> getVectorRelatives(String relatives) {
        if (relatives != null) {
            if (!TextUtils.isEmpty(relatives))
                try {
                    String delims = "[;]+";
                    String[] tokens = relatives.split(delims);
                    Vector<RelativeInfo> vector = new Vector<RelativeInfo>();
                    for (String tag : tokens) {
                        String delim = "[,]+";
                        String[] relative = tag.split(delim);
                        RelativeInfo info = new RelativeInfo();
                        // An entry without a comma has no second part. The resulting exception is
                        // caught below and makes the whole result null.
                        info.mName = relative[0];
                        if (info.mName.equals(INFO_TAG))
                            info.mName = "";
                        info.mPhoneNumber = relative[1];
                        if (info.mPhoneNumber.equals(INFO_TAG))
                            info.mPhoneNumber = "";
                        vector.add(info);
                    }
                    return vector;
                } catch (Exception ex) {
                }
        }
        return null;
    }

    /**
     * Joins IDs with a trailing ';' each, so ["3","7"] becomes "3;7;". A null or empty vector
     * gives "".
     */
    private static String getGrantedServiceIDs(Vector<String> serviceIDs) {
        if (serviceIDs != null) {
            int size = serviceIDs.size();
            try {
                if (size > 0) {
                    StringBuilder serviceIdList = new StringBuilder();
                    for (String ID : serviceIDs) {
                        serviceIdList.append(ID).append(";");
                    }
                    return serviceIdList.toString();
                }
            } catch (Exception ex) {
            }
        }
        return "";
    }

    /**
     * Splits on runs of ';', and String.split drops trailing empty strings, so "3;7;" gives
     * ["3","7"]. A null or empty string gives null.
     */
    private static Vector<String> getGrantedServiceIDVector(String serviceIDs) {
        if (!TextUtils.isEmpty(serviceIDs)) {
            try {
                String delims = "[;]+";
                String[] tokens = serviceIDs.split(delims);
                Vector<String> vector = new Vector<String>();
                Collections.addAll(vector, tokens);
                return vector;
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Placeholder written for an empty relative name or phone, so that splitting on ',' always
     * finds two parts. getVectorRelatives turns it back into an empty string.
     */
    private static String INFO_TAG = "#tagindfo#";

    /**
     * Returns a cursor, not a count, over this owner's rows that have no lock row with the same
     * person key. It finds them with a left outer join that keeps only rows where the lock side is
     * NULL. If the query throws, the message goes into the event log and null is returned.
     */
    public Cursor getNumberOfPersonsWithoutLock(SQLiteDatabase db) {
        Cursor c = null;
        try {
            String statment = "SELECT A.* FROM "
                    + PersonInfoTable.TABLE_NAME + " A LEFT OUTER JOIN "
                    + LockInfoTable.TABLE_NAME + " B ON B."
                    + LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() + " = A."
                    + PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + " WHERE B."
                    + LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + " IS NULL AND A."
                    + PersonInfoTable.OWNER.getCOLUMN_NAME() + " = ?";
            String selectionArgs[] = { owner };
            c = db.rawQuery(statment, selectionArgs);
        } catch (Exception ex) {
            EventLog.add(ex.getMessage());
        }
        return c;
    }

    /**
     * Returns this owner's rows that have at least one lock with the same person key whose battery
     * health is not "1". If the query throws, the message goes into the event log and null is
     * returned.
     */
    public Cursor getPersonsWithBatteryWarning(SQLiteDatabase db) {
        Cursor c = null;
        try {
            String statment = "SELECT * FROM " + PersonInfoTable.TABLE_NAME
                    + " WHERE EXISTS (SELECT * FROM "
                    + LockInfoTable.TABLE_NAME + " WHERE "
                    + LockInfoTable.TABLE_NAME + "."
                    + LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME() + " != ?"
                    + " AND " + PersonInfoTable.TABLE_NAME + "."
                    + PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() + " ="
                    + LockInfoTable.TABLE_NAME + "."
                    + LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + ")  AND " + PersonInfoTable.OWNER.getCOLUMN_NAME()
                    + " = ?";
            // Battery health is bound as the text "1", and any lock with a different value puts
            // its person in the result.
            String selectionArgs[] = { "1", owner };
            c = db.rawQuery(statment, selectionArgs);
        } catch (Exception ex) {
            EventLog.add(ex.getMessage());
        }
        return c;
    }

    /**
     * Returns this owner's rows that have at least one lock with the same person key and a device
     * type of 2. If the query throws, the message goes into the event log and null is returned.
     */
    public Cursor getPersonsWithGateLock(SQLiteDatabase db) {
        Cursor c = null;
        try {
            String statment = "SELECT * FROM " + PersonInfoTable.TABLE_NAME
                    + " WHERE EXISTS (SELECT * FROM "
                    + LockInfoTable.TABLE_NAME + " WHERE "
                    + LockInfoTable.TABLE_NAME + "."
                    + LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME() + " = 2"
                    + " AND " + PersonInfoTable.TABLE_NAME + "."
                    + PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() + " ="
                    + LockInfoTable.TABLE_NAME + "."
                    + LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                    + ") AND " + PersonInfoTable.OWNER.getCOLUMN_NAME()
                    + " = ?";
            String selectionArgs[] = { owner };
            c = db.rawQuery(statment, selectionArgs);
        } catch (Exception ex) {
            EventLog.add(ex.getMessage());
        }
        return c;
    }

}
