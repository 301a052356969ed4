/*
 * Persists lock records in one SQLite table and reads them back, with most inserts, queries and
 * keyed deletes limited to rows whose owner column equals the name resolved when the object is
 * built. Each insert path opens the database, has prepareStatement compile a positional INSERT and
 * begin a transaction, lets the private insertLockInfo delete any matching row and bind the new
 * one, then calls finishInsert to commit or roll back and close. Query methods run on a database
 * the caller supplies and return an open cursor, or null when no row matches. Static helpers turn
 * such cursors into LockInfo objects, and some of them close the cursor.
 */
package se.dravavia.tesmobile.storage;

import android.content.ContentValues;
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

import se.jalrizo.mobile.commonlock.TBDN;
import se.dravavia.tesmobile.data.LockInfo;
import se.dravavia.tesmobile.data.ServiceConsumer;
import se.dravavia.tesmobile.data.User;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.schema.LockInfoTable;
import se.dravavia.tesmobile.storage.schema.PersonInfoTable;

public class LockInfoStorage extends Storage
{
    /**
     * Prefix for the event log messages written by updateInstalledVersion.
     */
    private static final String TAG = LockInfoStorage.class.getSimpleName();
    private final Context mCtx;
    /**
     * User name written into the owner column of every inserted row and bound into the owner
     * filter of the keyed delete and of most queries. It is fixed at construction, so a later
     * change of logged-in user is not seen by this instance.
     */
    private final String owner;

    public LockInfoStorage(Context ctx)
    {
        this.mCtx = ctx;

        // Takes the logged-in user first; when there is none, or its name is empty, falls back to
        // getUser, so owner comes from whichever source has a name.
        User user = LoggedInUser.getInstance().user;

        if (user == null || TextUtils.isEmpty(user.name))
        {
            user = getUser(mCtx);
        }

        owner = user.name;
    }


    /**
     * Compiles the lock info insert statement and begins the transaction.
     *
     * @return the compiled statement, or null on failure
     */
    private SQLiteStatement prepareStatement(SQLiteDatabase db)
    {
        // Returns null when building, compiling or beginning the transaction throws. Callers then
        // skip inserting, and finishInsert only closes the database. On success the transaction
        // stays open until finishInsert ends it.
        SQLiteStatement statement = null;
        try
        {
            // Skips the first entry of COLUMNS. executeInsertStatement walks the same sublist, so
            // placeholder positions and bound values line up only while both use this exact slice.
            List<String> cols = Arrays.asList(LockInfoTable.COLUMNS).subList(1, LockInfoTable.COLUMNS.length);

            StringBuilder sqlSb = new StringBuilder();
            sqlSb.append("INSERT INTO " + LockInfoTable.TABLE_NAME)
                    .append(" (").append(TextUtils.join(",", cols)).append(")")
                    .append(" values (");

            // One placeholder per column; with three columns after the first this yields "values
            // (?,?,?)".
            String[] wildCards = new String[cols.size()];
            for (int i = 0; i < wildCards.length; i++)
            {
                wildCards[i] = "?";
            }

            sqlSb.append(TextUtils.join(",", wildCards))
                    .append(")");

            statement = db.compileStatement(sqlSb.toString());

            // Begins the transaction only after compiling succeeds, so a compile failure leaves no
            // transaction to end.
            db.beginTransaction();
            EventLog.add("Started transaction LOCK INFO LIST");
            return statement;
        }
        catch (Exception e)
        {
            EventLog.addError("Failed to save visit", e);
            return null;
        }
    }

    /**
     * Binds each column of the prepared INSERT from the values map by name, in the order
     * prepareStatement listed them, and returns the new row id from executeInsert. Bindings are
     * cleared first so nothing from the previous row on the reused statement is left behind.
     */
    private long executeInsertStatement(SQLiteStatement stmnt, ContentValues initialValues)
    {
        long id = 0;
        int i = 1;
        try
        {
            stmnt.clearBindings();
        }
        catch (Exception e)
        {
            EventLog.add("exception in: " + e);
        }
        for (String col : Arrays.asList(LockInfoTable.COLUMNS).subList(1, LockInfoTable.COLUMNS.length))
        {
            String initialValue = initialValues.getAsString(col);
            // Absent or null values are stored as empty text rather than SQL NULL, and every value
            // is bound as a string, including numbers and dates.
            if(initialValue == null)
            {
                initialValue = "";
            }
            stmnt.bindString(i, initialValue);
            i++;
        }

        id = stmnt.executeInsert();
        return id;
    }

    /**
     * Ends the transaction (committed only when inserted), closes the statement, and closes the
     * database even when preparation failed, so every openDatabase is matched by one close.
     */
    private void finishInsert(SQLiteDatabase db, SQLiteStatement stmnt, boolean inserted)
    {
        if (stmnt != null)
        {
            postExecuteStatement(db, inserted ? stmnt : null);
            stmnt.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Marks the open transaction successful and ends it in finally, so the transaction is always
     * ended even if marking it throws.
     */
    private void postExecuteStatement(SQLiteDatabase db,
                                      SQLiteStatement stmnt)
    {
        try
        {
            // A null statement means inserting failed, so the transaction is not marked
            // successful. endTransaction then rolls back instead of committing.
            if (stmnt != null)
            {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
        EventLog.add("Stored lock info nto DB.");
    }

    /**
     * Inserts the whole list inside one transaction on one compiled statement. An IOException on a
     * single lock is printed and the loop continues. Any other exception leaves inserted false, so
     * finishInsert rolls back every row from this call before the exception propagates. An empty
     * list still commits an empty transaction.
     */
    public void insertLockInfoList(Vector<LockInfo> locks)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement stmnt = prepareStatement(db);
        boolean inserted = false;
        try
        {
            if (stmnt != null)
            {
                for (LockInfo lock : locks)
                {
                    try
                    {
                        insertLockInfo(lock, db, stmnt);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                inserted = true;
            }
        }
        finally
        {
            finishInsert(db, stmnt, inserted);
        }
    }


    /**
     * Single-lock version of the list insert, with the same open, prepare, insert and finish
     * sequence. inserted becomes true only when the insert returns normally, so an exception rolls
     * the row back.
     */
    public void insertLockInfo(LockInfo li) throws IOException
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement stmnt = prepareStatement(db);
        boolean inserted = false;
        try
        {
            if (stmnt != null)
            {
                insertLockInfo(li, db, stmnt);
                inserted = true;
            }
        }
        finally
        {
            finishInsert(db, stmnt, inserted);
        }
    }


    /**
     * Replaces rather than duplicates: first deletes any row with the same address, owner and
     * person key id, then inserts the new one through the shared statement, inside the caller's
     * transaction.
     */
    private void insertLockInfo(LockInfo li, SQLiteDatabase db,
                                SQLiteStatement stmnt) throws IOException
    {
        try
        {
            String where = LockInfoTable.ADDRESS.COLUMN_NAME + " = ? And " +
                    LockInfoTable.OWNER.COLUMN_NAME + " = ? And " +
                    LockInfoTable.PERSON_KEY_ID.COLUMN_NAME + "= ?";

            String[] whereArgs = {li.address, owner, li.personKeyId};
            db.delete(LockInfoTable.TABLE_NAME, where, whereArgs);
        }
        catch (SQLException ex)
        {
            EventLog.add("Failed to delete lock info.: " + ex.getMessage());
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(LockInfoTable.ADDRESS.getCOLUMN_NAME(), li.address);
        initialValues.put(LockInfoTable.KEY.getCOLUMN_NAME(), li.lockKey);
        initialValues.put(LockInfoTable.DEVICE_NAME.getCOLUMN_NAME(), li.deviceName);
        initialValues.put(LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME(), li.deviceType);

        // Dates are stored as epoch milliseconds, which getCursorDate later parses back into a
        // Date.
        initialValues.put(LockInfoTable.VALID_FROM.getCOLUMN_NAME(), li.validFrom.getTime());
        initialValues.put(LockInfoTable.VALID_UNTIL.getCOLUMN_NAME(), li.validUntil.getTime());
        initialValues.put(LockInfoTable.BATTERY_STATUS.getCOLUMN_NAME(), li.getBatteryInfo().getBatteryStatus());
        initialValues.put(LockInfoTable.OWNER.getCOLUMN_NAME(), owner);
        initialValues.put(LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(), li.installedVersion);
        initialValues.put(LockInfoTable.CHECKSUM_VERSION.getCOLUMN_NAME(), li.checksumVersion);

        initialValues.put(LockInfoTable.BATTERY_LEVEL.getCOLUMN_NAME(), li.getBatteryInfo().getBatteryLevel());

        initialValues.put(LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME(), li.getBatteryInfo().getBatteryHealth());
        initialValues.put(LockInfoTable.DESCRIPTION.getCOLUMN_NAME(), li.description);
        initialValues.put(LockInfoTable.SERIAL_NUMBER.getCOLUMN_NAME(), li.serialNumber);
        initialValues.put(LockInfoTable.LOCK_HOLD_TIME.getCOLUMN_NAME(), li.lockHoldTime);
        initialValues.put(LockInfoTable.ONGOING_INSTALLATION.getCOLUMN_NAME(), li.onGoingInstallation);

        initialValues.put(LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME(), li.personKeyId);

        executeInsertStatement(stmnt, initialValues);

    }


    /**
     * Removes every row regardless of owner, because the where clause "1" is always true. An
     * SQLException is swallowed, and the database is closed in finally either way.
     */
    public void deleteAllLockInfo()
    {
        try
        {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(LockInfoTable.TABLE_NAME, "1", null);
        }
        catch (SQLException e)
        {
            return;
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Deletes lock rows whose person key id matches a person row not marked remove-protected
     * (value other than 1), and only where no installation is ongoing. Lock rows with no matching
     * person row, or whose only matching person is protected, are kept. Owner is not part of the
     * filter.
     */
    public void deleteAllLockInfoExceptProtected()
    {
        Cursor c = null;

        try
        {
            String statement = "SELECT * FROM " + LockInfoTable.TABLE_NAME +
                    " WHERE EXISTS (SELECT * FROM " + PersonInfoTable.TABLE_NAME +
                    " WHERE " + PersonInfoTable.TABLE_NAME + "." + PersonInfoTable.REMOVE_PROTECTED.getCOLUMN_NAME() + " != 1 AND " +
                    PersonInfoTable.TABLE_NAME + "." + PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() +
                    " =" + LockInfoTable.TABLE_NAME + "." + LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() + ") AND " +
                    LockInfoTable.ONGOING_INSTALLATION.getCOLUMN_NAME() + " != 1";

            EventLog.add("deleteAllLockInfoExceptProtectedNEw: " + statement);

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            c = db.rawQuery(statement, null);

            long id = 0;

            // Each matching row is deleted on its own by its id, read from the SELECT * result.
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                do
                {
                    id = Long.parseLong(getCursorString(c, LockInfoTable.ID));
                    String where = LockInfoTable.ID.getCOLUMN_NAME() + " = ?";
                    String[] whereArgs = {id + ""};
                    db.delete(LockInfoTable.TABLE_NAME, where, whereArgs);
                }
                while (c.moveToNext());
            }
        } catch (SQLException ex)
        {
            EventLog.add("Failed to delete lock info. " + ex.getMessage());
        }
        finally
        {
            if (c != null)
                c.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Same row-by-row delete as deleteAllLockInfoExceptProtected, but picks lock rows whose person
     * is flagged for deletion (value 1), again skipping ongoing installations and ignoring owner.
     */
    public void deleteAllLockInfoWithPersonToDelete()
    {
        Cursor c = null;

        try
        {

            String statement =
                    "SELECT * FROM " + LockInfoTable.TABLE_NAME +
                            " WHERE EXISTS (SELECT * FROM " + PersonInfoTable.TABLE_NAME +
                            " WHERE " + PersonInfoTable.TABLE_NAME + "." + PersonInfoTable.DELETE_NAME.getCOLUMN_NAME() + "=1 AND " +
                            PersonInfoTable.TABLE_NAME + "." + PersonInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() +
                            "=" + LockInfoTable.TABLE_NAME + "." + LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME() + ") AND " +
                            LockInfoTable.ONGOING_INSTALLATION.getCOLUMN_NAME() + " != 1";


            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            c = db.rawQuery(statement, null);

            long id = 0;
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                do
                {
                    id = Long.parseLong(getCursorString(c, LockInfoTable.ID));
                    String where = LockInfoTable.ID.getCOLUMN_NAME() + " = ?";
                    String[] whereArgs = {id + ""};
                    db.delete(LockInfoTable.TABLE_NAME, where, whereArgs);
                }
                while (c.moveToNext());
            }
        } catch (SQLException ex)
        {
            EventLog.add("Failed to delete lock info. " + ex.getMessage());
        }
        finally
        {
            if (c != null)
                c.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public void dumpDataBase()
    {
    }


    /**
     * Returns this owner's rows for one address as an open cursor, which the caller must close, or
     * null after closing an empty cursor. The database handle is the caller's, and this method
     * neither opens nor closes it.
     */
    public Cursor getLockInfoByAddress(String address, SQLiteDatabase db)
    {
        String[] queryColumns = getQueryColumns();


        StringBuilder statement = new StringBuilder();
        statement.append("SELECT ");
        for (int pos = 0; pos < queryColumns.length; pos++)
        {
            statement.append(queryColumns[pos]);
            if (pos < queryColumns.length - 1)
                statement.append(",");
        }
        statement.append(" FROM ");
        statement.append(LockInfoTable.TABLE_NAME);
        statement.append(" WHERE " + LockInfoTable.ADDRESS.COLUMN_NAME + "= ?");
        statement.append(" AND " + LockInfoTable.OWNER.COLUMN_NAME + "= ?");

        String[] whereArgs = {address, owner};
        Cursor c = db.rawQuery(statement.toString(), whereArgs);

        if (c.getCount() == 0)
        {
            c.close();
            c = null;
        }

        return c;
    }


    /**
     * Column list shared by every query here. It includes the id and owner columns, which
     * assignLockInfo needs present because getCursorString throws on a missing column.
     */
    private String[] getQueryColumns()
    {
        String[] queryColumns =
                {
                        LockInfoTable.ADDRESS.getCOLUMN_NAME(),
                        LockInfoTable.KEY.getCOLUMN_NAME(),
                        LockInfoTable.ID.getCOLUMN_NAME(),
                        LockInfoTable.DEVICE_NAME.getCOLUMN_NAME(),
                        LockInfoTable.DEVICE_TYPE.getCOLUMN_NAME(),
                        LockInfoTable.VALID_FROM.getCOLUMN_NAME(),
                        LockInfoTable.VALID_UNTIL.getCOLUMN_NAME(),
                        LockInfoTable.BATTERY_STATUS.getCOLUMN_NAME(),
                        LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(),
                        LockInfoTable.CHECKSUM_VERSION.getCOLUMN_NAME(),
                        LockInfoTable.BATTERY_LEVEL.getCOLUMN_NAME(),
                        LockInfoTable.BATTERY_HEALTH.getCOLUMN_NAME(),
                        LockInfoTable.DESCRIPTION.getCOLUMN_NAME(),
                        LockInfoTable.SERIAL_NUMBER.getCOLUMN_NAME(),
                        LockInfoTable.LOCK_HOLD_TIME.getCOLUMN_NAME(),
                        LockInfoTable.ONGOING_INSTALLATION.getCOLUMN_NAME(),
                        LockInfoTable.OWNER.getCOLUMN_NAME(),
                        LockInfoTable.PERSON_KEY_ID.getCOLUMN_NAME()
                };
        return queryColumns;
    }


    /**
     * Looks up this owner's rows by server person key id. It returns an open cursor for the caller
     * to close, or null when nothing matches.
     */
    public Cursor getLockInfoByServerPersonId(String personKeyId, SQLiteDatabase db)
    {
        String[] queryColumns = getQueryColumns();

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT ");
        for (int pos = 0; pos < queryColumns.length; pos++)
        {
            statement.append(queryColumns[pos]);
            if (pos < queryColumns.length - 1)
                statement.append(",");
        }
        statement.append(" FROM ");
        statement.append(LockInfoTable.TABLE_NAME);
        statement.append(" WHERE " + LockInfoTable.PERSON_KEY_ID.COLUMN_NAME + "= ?");
        statement.append(" AND " + LockInfoTable.OWNER.COLUMN_NAME + "= ?");

        String[] whereArgs = {String.valueOf(personKeyId), String.valueOf(owner)};
        Cursor c = db.rawQuery(statement.toString(), whereArgs);
        if (c.getCount() == 0)
        {
            c.close();
            c = null;
        }

        return c;
    }


    /**
     * Builds the same person key id and owner query as getLockInfoByServerPersonId, with the same
     * rule of null on no rows.
     */
    public Cursor getLockByServerPersonId(String personKeyId, SQLiteDatabase db)
    {
        String[] queryColumns = getQueryColumns();

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT ");
        for (int pos = 0; pos < queryColumns.length; pos++)
        {
            statement.append(queryColumns[pos]);
            if (pos < queryColumns.length - 1)
                statement.append(",");
        }
        statement.append(" FROM ");
        statement.append(LockInfoTable.TABLE_NAME);
        statement.append(" WHERE " + LockInfoTable.PERSON_KEY_ID.COLUMN_NAME + "= ?");
        statement.append(" AND " + LockInfoTable.OWNER.COLUMN_NAME + "= ?");

        String[] whereArgs = {String.valueOf(personKeyId), String.valueOf(owner)};
        Cursor c = db.rawQuery(statement.toString(), whereArgs);

        if (c.getCount() == 0)
        {
            c.close();
            c = null;
        }

        return c;
    }


    /**
     * Finds this owner's locks for a consumer by joining the lock table with a subquery that picks
     * the consumer's person key ids from the person table.
     */
    public Cursor getLockInfoByConsumer(ServiceConsumer consumer, SQLiteDatabase db)
    {
        String[] queryColumns = getQueryColumns();

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT ");
        for (int pos = 0; pos < queryColumns.length; pos++)
        {
            // Columns are qualified with the lock table name and aliased back to their bare names,
            // so the join stays unambiguous while cursor lookups by bare column name keep working.
            statement.append(LockInfoTable.TABLE_NAME + "." + queryColumns[pos] + " AS " + queryColumns[pos]);
            if (pos < queryColumns.length - 1)
                statement.append(",");
        }
        String ptName = PersonInfoTable.TABLE_NAME + ".";

        statement.append(" FROM ");
        statement.append(LockInfoTable.TABLE_NAME);

        statement.append(" INNER JOIN ");

        statement.append("(SELECT " + ptName + PersonInfoTable.PERSON_KEY_ID.COLUMN_NAME + " FROM " + PersonInfoTable.TABLE_NAME);
        // Match the person on the server key when known, otherwise on the SSN
        String personArg;
        if (consumer.personKeyId != null && consumer.personKeyId.length() > 0)
        {
            statement.append(" WHERE " + ptName + PersonInfoTable.PERSON_KEY_ID.COLUMN_NAME + "= ?");
            personArg = consumer.personKeyId;
        }
        else
        {
            statement.append(" WHERE " + ptName + PersonInfoTable.SSN.COLUMN_NAME + "= ?");
            personArg = String.valueOf(consumer.ssn);
        }

        // The person subquery is also filtered on owner, so a person row of another owner with the
        // same key or SSN does not match.
        statement.append(" AND " + PersonInfoTable.OWNER.COLUMN_NAME + "= ?");

        statement.append(") PT");


        statement.append(" ON PT." + PersonInfoTable.PERSON_KEY_ID.COLUMN_NAME + "=" + LockInfoTable.TABLE_NAME + "." + LockInfoTable.PERSON_KEY_ID.COLUMN_NAME + " ");

        statement.append(" WHERE " + LockInfoTable.TABLE_NAME + "." + LockInfoTable.OWNER.COLUMN_NAME + "= ?");

        // Argument order follows the placeholders: person key or SSN in the subquery, then the
        // subquery owner, then the outer owner.
        String[] whereArgs = {personArg, String.valueOf(owner), String.valueOf(owner)};

        Cursor c = null;

        try
        {
            c = db.rawQuery(statement.toString(), whereArgs);
            if (c.getCount() == 0)
            {
                EventLog.add("Count = 0");
                c.close();
                c = null;
            }
            else
            {
                EventLog.add("Count: " + c.getCount());
            }
        } catch (Exception e)
        {
            EventLog.add("" + e.getStackTrace());
            c = null;
        }
        return c;
    }


    /**
     * Starts load command using given callback.
     *
     * @param loadLockCmdCallback LoadLockCmd successCallback
     */
    public void startLoadingLocksWithCallback(final ServiceConsumer consumer, final LockLoaderCallback loadLockCmdCallback, final SQLiteDatabase db)
    {
        // Runs the lookup on a new background thread, and the callback is invoked there. The
        // supplied database is closed through DatabaseManager in finally when the thread ends, so
        // the caller must have opened it and must not close it again. The callback gets null when
        // nothing is found or on any exception.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Vector<LockInfo> locks = new Vector<LockInfo>();

                    Cursor lockInfoCursor = getLockInfoByConsumer(consumer, db);

                    // When getLockInfoByConsumer returns null, getVectorLockInfoFromCursor catches
                    // the resulting exception and also returns null, so the callback receives
                    // null.
                    locks = getVectorLockInfoFromCursor(lockInfoCursor);

                    if (lockInfoCursor != null)
                        lockInfoCursor.close();

                    loadLockCmdCallback.onLocksLoaded(locks);
                }
                catch (Exception e)
                {
                    loadLockCmdCallback.onLocksLoaded(null);
                    return;
                }
                finally
                {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        });
        t.start();
    }


    /**
     * Reads only the first row into a LockInfo and closes the cursor in every branch, so the
     * cursor must not be used afterwards. Returns null for an empty cursor.
     */
    public static LockInfo getLockInfoFromCursor(Cursor c)
    {
        LockInfo info = null;

        if (c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                info = assignLockInfo(c);
                c.close();
            }
            else
            {
                c.close();
                info = null;
            }
        }
        else
        {
            c.close();
            info = null;
        }


        return info;
    }


    /**
     * Maps the current row to a new LockInfo without moving the cursor. Numeric fields are parsed
     * from text, so a value that is not an integer throws NumberFormatException. The row id is not
     * copied into the result.
     */
    private static LockInfo assignLockInfo(Cursor c)
    {
        LockInfo li = new LockInfo();
        li.address = getCursorString(c, LockInfoTable.ADDRESS);
        li.lockKey = getCursorString(c, LockInfoTable.KEY);
        li.personKeyId = getCursorString(c, LockInfoTable.PERSON_KEY_ID);
        li.deviceName = getCursorString(c, LockInfoTable.DEVICE_NAME);
        li.deviceType = Integer.parseInt(getCursorString(c, LockInfoTable.DEVICE_TYPE));
        li.validFrom = getCursorDate(c, LockInfoTable.VALID_FROM);
        li.validUntil = getCursorDate(c, LockInfoTable.VALID_UNTIL);
        li.getBatteryInfo().setBatteryStatus(getCursorString(c, LockInfoTable.BATTERY_STATUS));
        li.installedVersion = getCursorString(c, LockInfoTable.INSTALLED_VERSION);
        li.checksumVersion = Integer.parseInt(getCursorString(c, LockInfoTable.CHECKSUM_VERSION));
        li.getBatteryInfo().setBatteryHealth(Integer.parseInt(getCursorString(c, LockInfoTable.BATTERY_HEALTH)));
        li.getBatteryInfo().setBatteryLevel(Integer.parseInt(getCursorString(c, LockInfoTable.BATTERY_LEVEL)));

        li.owner = getCursorString(c, LockInfoTable.OWNER);

        li.description = getCursorString(c, LockInfoTable.DESCRIPTION);
        li.serialNumber = getCursorString(c, LockInfoTable.SERIAL_NUMBER);

        li.lockHoldTime = Integer.parseInt(getCursorString(c, LockInfoTable.LOCK_HOLD_TIME));
        li.onGoingInstallation = Integer.parseInt(getCursorString(c, LockInfoTable.ONGOING_INSTALLATION));
        return li;
    }

    /**
     * Collects every row from the first onward. An empty cursor is closed and null is returned,
     * but a non-empty one is left open for the caller to close.
     */
    public static Vector<LockInfo> getLockInfo(Cursor c)
    {
        Vector<LockInfo> v = new Vector<LockInfo>();
        LockInfo li;

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                li = assignLockInfo(c);
                v.add(li);
                c.moveToNext();
            }
        }
        else
        {
            c.close();
            return null;
        }

        return v;
    }


    /**
     * Returns all of this owner's rows as an open cursor, or null after closing an empty one.
     */
    public Cursor getLockInfoAllLocks(SQLiteDatabase db)
    {
        String[] queryColumns = getQueryColumns();

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT  ");

        for (int pos = 0; pos < queryColumns.length; pos++)
        {
            statement.append(queryColumns[pos]);
            if (pos < queryColumns.length - 1)
                statement.append(",");
        }
        statement.append(" FROM ");
        statement.append(LockInfoTable.TABLE_NAME);
        statement.append(" WHERE " + LockInfoTable.TABLE_NAME + "." + LockInfoTable.OWNER.COLUMN_NAME + "= ?");

        String[] whereArgs = {String.valueOf(owner)};
        Cursor c = db.rawQuery(statement.toString(), whereArgs);
        if (c.getCount() == 0)
        {
            c.close();
            c = null;
        }

        return c;
    }


    /**
     * Like getLockInfoFromCursor but fills in only checksumVersion from the first row. It closes
     * the cursor and returns null when there are no rows.
     */
    public static LockInfo getLockInfoFromCursorChecksum(Cursor c)
    {
        LockInfo info = null;

        if (c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                info = new LockInfo();
                info.checksumVersion = Integer.parseInt(getCursorString(c, LockInfoTable.CHECKSUM_VERSION));
                c.close();
            }
            else
            {
                c.close();
                info = null;
            }
        }
        else
        {
            c.close();
            info = null;
        }

        return info;
    }


    /**
     * Sets the installed version on every row with this address across all owners, and logs how
     * many rows changed. An SQLException ends the call silently, and the database is closed in
     * finally either way.
     */
    public void updateInstalledVersion(String address, String installedVersion)
    {
        try
        {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(LockInfoTable.TABLE_NAME + "." + LockInfoTable.ADDRESS.getCOLUMN_NAME() + " = ?");

            EventLog.add(TAG + "updateInstalledVersion: " + whereClause.toString());

            ContentValues initialValues = new ContentValues();
            initialValues.put(LockInfoTable.INSTALLED_VERSION.getCOLUMN_NAME(), installedVersion);

            String[] whereArgs = {String.valueOf(address)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            int res = db.update(LockInfoTable.TABLE_NAME, initialValues, whereClause.toString(), whereArgs);
            EventLog.add(TAG + "updateInstalledVersion: " + res + " records.");
        }
        catch (SQLException e)
        {
            return;
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    /**
     * Wraps getLockInfo so that any exception, including one from a null cursor, is logged and
     * produces null instead of propagating. An empty result is also turned into null, so callers
     * only need to check for null. The cursor is not closed here.
     */
    public static Vector<LockInfo> getVectorLockInfoFromCursor(Cursor c)
    {
        Vector<LockInfo> v = null;
        try
        {
            v = getLockInfo(c);
        }
        catch (Exception e)
        {
            EventLog.add("getVectorLockInfoFromCursor:" + e.getMessage());
            EventLog.add("" + e.getStackTrace());
        }

        if (v != null && v.size() <= 0)
        {
            EventLog.add("Number of locks: 0");
            v = null;
        }

        return v;
    }

    public static String getCursorString(Cursor c, LockInfoTable col)
    {
        // getColumnIndexOrThrow makes a cursor that lacks the column fail with an exception rather
        // than read from a wrong index.
        String s = c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
        return s;
    }

    /**
     * Parses the stored epoch-millisecond text, so "1500" becomes a Date 1500 ms after the epoch.
     * Empty or non-numeric text throws NumberFormatException.
     */
    public static Date getCursorDate(Cursor c, LockInfoTable col)
    {
        String s = getCursorString(c, col);
        Long l = Long.parseLong(s);
        Date d = new Date(l);
        return d;
    }


    /**
     * Deletes every row with this Bluetooth address for all owners. Any exception is swallowed,
     * and the database is closed in finally.
     */
    public void deleteLock(String btAddress)
    {
        String where = LockInfoTable.ADDRESS.getCOLUMN_NAME() + " = ?";
        String[] whereArgs = {btAddress};

        SQLiteDatabase db;


        try
        {
            db = DatabaseManager.getInstance().openDatabase();
            db.delete(LockInfoTable.TABLE_NAME, where, whereArgs);
        } catch (Exception e)
        {
            return;
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The integer flag is bound as text, for example 1 becomes "1", which matches the text-bound
     * values stored by executeInsertStatement. Returns an open cursor, or null after closing an
     * empty one.
     */
    public Cursor getOnGoingInstallations(int onGonigIstallation, SQLiteDatabase db)
    {
        String[] queryColumns = getQueryColumns();

        StringBuilder statement = new StringBuilder();
        statement.append("SELECT ");
        for (int pos = 0; pos < queryColumns.length; pos++)
        {
            statement.append(queryColumns[pos]);
            if (pos < queryColumns.length - 1)
                statement.append(",");
        }
        statement.append(" FROM ");
        statement.append(LockInfoTable.TABLE_NAME);
        statement.append(" WHERE " + LockInfoTable.ONGOING_INSTALLATION.COLUMN_NAME + "= ?");
        statement.append(" AND " + LockInfoTable.OWNER.COLUMN_NAME + "= ?");

        String[] whereArgs = {onGonigIstallation + "", owner};
        Cursor c = db.rawQuery(statement.toString(), whereArgs);

        if (c.getCount() == 0)
        {
            c.close();
            c = null;
        }

        return c;
    }


    /**
     * Reads the valid-from and valid-until dates of at most one of this owner's rows whose key is
     * not empty; the query limit is "1" and there is no ordering. Returns null when no such row
     * exists. The database is opened here and always closed in finally.
     */
    public TBDN getValidKeyPeriod()
    {
        TBDN tbdn = null;


        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        try
        {
            String selection = LockInfoTable.OWNER.getCOLUMN_NAME() +
                    " = ? AND " + LockInfoTable.KEY.getCOLUMN_NAME() + " <> ? ";
            String[] selectionArgs = {owner, ""};
            String[] columns = {LockInfoTable.VALID_FROM.getCOLUMN_NAME(), LockInfoTable.VALID_UNTIL.getCOLUMN_NAME()};

            // The cursor is closed on the normal path only; if the query or a date parse throws,
            // the exception propagates after the database is closed.
            Cursor c = db.query(LockInfoTable.TABLE_NAME, columns, selection, selectionArgs, null, null, null, "1");

            if (c.getCount() > 0)
            {
                if (c.moveToFirst())
                {
                    Date validFrom = getCursorDate(c, LockInfoTable.VALID_FROM);
                    Date validTo = getCursorDate(c, LockInfoTable.VALID_UNTIL);

                    tbdn = new TBDN(validFrom, validTo, null, null);
                }
            }
            if (c != null)
            {
                c.close();
            }


        } finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
        return tbdn;
    }
}
