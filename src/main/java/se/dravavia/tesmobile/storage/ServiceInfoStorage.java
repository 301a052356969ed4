/*
 * Persists service entries for the logged-in user in an SQLite table and reads them back as
 * cursors or Service lists. The insert and delete methods open and close the database through
 * DatabaseManager themselves. The cursor queries instead use an SQLiteDatabase the caller already
 * has open and leave closing it to the caller. Both insert methods stamp each row with the owner
 * captured when the storage is built, and the type-based queries filter on that same owner.
 * getServiceInfo, getServices and getServiceSubCategory turn those cursors into lists and treat an
 * empty cursor as null.
 */
package se.dravavia.tesmobile.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.dravavia.tesmobile.data.Service;
import se.dravavia.tesmobile.data.TesListItem;
import se.dravavia.tesmobile.log.EventLog;
import se.dravavia.tesmobile.storage.schema.ServiceInfoTable;

import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.ID;
import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.NAME;
import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.OWNER;
import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.SERVICEID;
import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.SERVICETYPE;
import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.SUBCATEGORY;
import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.TABLE_NAME;
import static se.dravavia.tesmobile.storage.schema.ServiceInfoTable.TYPE;

public class ServiceInfoStorage extends Storage {

    /**
     * Name of the user logged in when this instance was built, or an empty string if there was
     * none; it never changes afterwards, so seeing a different user needs a new instance.
     */
    private final String owner;

    public ServiceInfoStorage() {

        owner = LoggedInUser.getInstance().user == null ? "" : LoggedInUser.getInstance().user.name;
    }

    /**
     * Stores a service info row owned by the logged in user.
     */
    public void insertServiceInfo(Service service) throws IOException {

        EventLog.add("insert Service info");

        ContentValues initialValues = new ContentValues();
        // SERVICETYPE is stored as the text "1" for true and "0" for false; getCursorBoolean reads
        // it back with getInt, so "1" becomes true.
        String type = "0";

        if (service.serviceType) {
            type = "1";
        }

        initialValues.put(TYPE.getCOLUMN_NAME(), service.type);
        initialValues.put(NAME.getCOLUMN_NAME(), service.name);
        initialValues.put(SERVICEID.getCOLUMN_NAME(), service.id);
        initialValues.put(SERVICETYPE.getCOLUMN_NAME(), type);
        initialValues.put(SUBCATEGORY.getCOLUMN_NAME(), service.subCategory);
        initialValues.put(OWNER.getCOLUMN_NAME(), owner);
        // Each insert opens the shared database and closes it straight after, keeping the open and
        // close calls paired.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.insert(TABLE_NAME, null, initialValues);
        DatabaseManager.getInstance().closeDatabase();
    }

    public void insertArrayServiceList(Vector<TesListItem> arrayservice) {


        EventLog.add("*********insert arrayservice list*********");

        // The column order here must match bind indexes 1 to 6 used in the loop below.
        String INSERT = "insert into " + TABLE_NAME + " ("
                + TYPE.getCOLUMN_NAME() + ", "
                + NAME.getCOLUMN_NAME() + ", "
                + SERVICEID.getCOLUMN_NAME() + ", "
                + SERVICETYPE.getCOLUMN_NAME() + ", "
                + SUBCATEGORY.getCOLUMN_NAME() + ", "
                + OWNER.getCOLUMN_NAME()
                + ") values (?, ?, ?, ?, ?, ?)";


        SQLiteDatabase database;
        try {
            database = DatabaseManager.getInstance().openDatabase();
        } catch (SQLException e) {
            // If the database cannot be opened, the whole list is dropped without anything being
            // logged.
            return;
        }

        // All rows go in one transaction: if any insert throws an SQLException,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row of this
        // batch.
        database.beginTransaction();
        try {
            // The statement is compiled once and rebound for each item, since all six parameters
            // are overwritten on each pass.
            SQLiteStatement stmt = database.compileStatement(INSERT);

            for (TesListItem object : arrayservice) {

                String type = "0";

                if (object.serviceType) {
                    type = "1";
                }

                stmt.bindString(1, object.type);
                // The item's itemText and itemId fill the name and service id columns.
                stmt.bindString(2, object.itemText);
                stmt.bindString(3, object.itemId);
                stmt.bindString(4, type);
                stmt.bindString(5, object.subCategory);
                stmt.bindString(6, owner);

                stmt.executeInsert();


            }
            stmt.close();

            database.setTransactionSuccessful();

        } catch (SQLException e) {
            EventLog.add("Error in insert Array" + e.getMessage());
        } finally {
            database.endTransaction();
        }

        // The database is closed only after the transaction has ended, and a failure here is just
        // logged.
        try {
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) {
            EventLog.add("Error in insert" + e.getMessage());
        }


    }

    /**
     * Returns the service info of the given type owned by the logged in user.
     *
     * @return Cursor with the matching rows, or null if there are none
     */
    public Cursor getServiceInfoByType(String type, SQLiteDatabase db) {

        // The owner and id columns are selected too, but getServiceInfo only reads type, service
        // id, name, service type and subcategory.
        String[] columns = {TYPE.getCOLUMN_NAME(), ID.getCOLUMN_NAME(),
                SERVICEID.getCOLUMN_NAME(), NAME.getCOLUMN_NAME(),
                SERVICETYPE.getCOLUMN_NAME(), SUBCATEGORY.getCOLUMN_NAME(),
                OWNER.getCOLUMN_NAME()};

        // Joins the column names with commas, with no comma after the last one.
        StringBuilder statement = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            statement.append(columns[i]);
            if (i < columns.length - 1) {
                statement.append(",");
            }
        }

        statement.append(" FROM ");
        statement.append(TABLE_NAME);
        statement.append(" WHERE " + TYPE.COLUMN_NAME + "= ?");
        statement.append(" AND " + OWNER.COLUMN_NAME + "= ?");
        statement.append("ORDER BY " + NAME.COLUMN_NAME);

        // The bind arguments fill the two placeholders in order: type first, then owner.
        String[] selectionargs = {type, owner};


        Cursor retcursor = db.rawQuery(statement.toString(), selectionargs);

        // An empty result is closed here and returned as null, so callers must check for null
        // before reading.
        if (retcursor.getCount() == 0) {
            retcursor.close();
            retcursor = null;

        }

        return retcursor;

    }

    /**
     * Maps five columns of every row, starting from the first, into a Service. An empty cursor is
     * closed and gives null instead of an empty list. A non-empty cursor is left open.
     */
    private static List<Service> getServiceInfo(Cursor c) {

        List<Service> v = new ArrayList<>();
        // run through the cursor and build a service for each row
        if (c.getCount() > 0) {

            c.moveToFirst();
            while (!c.isAfterLast()) {

                Service service = new Service();

                service.type = getCursorString(c, ServiceInfoTable.TYPE);
                service.id = getCursorString(c, ServiceInfoTable.SERVICEID);
                service.name = getCursorString(c, NAME);
                service.serviceType = getCursorBoolean(c, ServiceInfoTable.SERVICETYPE);
                service.subCategory = getCursorString(c, ServiceInfoTable.SUBCATEGORY);

                v.add(service);

                c.moveToNext();

            }

            return v;
        } else {
            c.close();
            return null;
        }


    }

    /**
     * Wraps getServiceInfo so that any exception is logged and yields null. The finally block
     * closes a non-null cursor in every case, so the cursor must not be used after this call. An
     * empty list is also turned into null.
     */
    public static List<Service> getVectorServiceInfoFromCursor(Cursor c) {

        List<Service> v = null;
        try {
            v = getServiceInfo(c);

        } catch (Exception e) {

            EventLog.add("getVectorServiceInfoFromCursor:" + e.getMessage());
            EventLog.add("" + e.getStackTrace());

        } finally {
            EventLog.add("Close cursor");

            if (c != null) {
                c.close();

            }
        }


        if (v != null) {

            if (v.size() <= 0) {
                EventLog.add("Number of service1: " + 0);
                v = null;
            } else {
                EventLog.add("Number of servcie: " + v.size());
            }
        } else {

            EventLog.add("Number of service: " + 0);
        }


        return v;
    }


    public void deleteAllServieInfo() {
        try {

            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            // The where clause "1" is true for every row, so the table is emptied for all owners.
            // The finally block closes the database even when the open or the delete fails.
            database.delete(ServiceInfoTable.TABLE_NAME, "1", null);

        } catch (SQLException e) {
            return;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

    }


    public static String getCursorString(Cursor c, ServiceInfoTable col) {
        return c.getString(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));
    }

    /**
     * Any stored value other than 1 gives false.
     */
    public static boolean getCursorBoolean(Cursor c, ServiceInfoTable col) {

        int i = c.getInt(c.getColumnIndexOrThrow(col.getCOLUMN_NAME()));

        return i == 1;
    }


    /**
     * Returns null for an empty id array because IN with no placeholders is not valid SQL.
     * Otherwise there is one placeholder per id, so two ids give IN (?,?). This query does not
     * filter by owner.
     */
    public Cursor getServiceCusor(String[] arrayid, SQLiteDatabase db) {


        if (arrayid.length == 0) {
            return null;
        }

        String sql =
                "SELECT * FROM " + TABLE_NAME + " WHERE " + SERVICEID.getCOLUMN_NAME() + " IN (" + makePlaceholders(arrayid.length) + ")";
        return db.rawQuery(sql, arrayid);


    }


    /**
     * The argument is compared with the TYPE column. GROUP BY on subcategory yields one row per
     * distinct subcategory among this owner's services of that type.
     */
    public Cursor getServiceSubCategoryCusor(String arrayid, SQLiteDatabase db) {


        String sql =
                "SELECT " + SUBCATEGORY.getCOLUMN_NAME() + " FROM " + TABLE_NAME + " WHERE " + TYPE.getCOLUMN_NAME() + "= ? AND " + OWNER.getCOLUMN_NAME() + "= ? GROUP BY " + SUBCATEGORY.COLUMN_NAME;
        String[] selectionargs = {arrayid, owner};
        return db.rawQuery(sql, selectionargs);


    }

    /**
     * Matches type, subcategory and owner together and orders the rows by name; the caller owns
     * the returned cursor.
     */
    public Cursor getServiceByTypeAndSubCategoryCusor(String type, String arrayid, SQLiteDatabase db) {


        String sql =
                "SELECT * FROM " + TABLE_NAME + " WHERE " + TYPE.getCOLUMN_NAME() + "= ? AND " + SUBCATEGORY.getCOLUMN_NAME() + "= ? AND " + OWNER.getCOLUMN_NAME() + "= ? ORDER BY " + NAME.COLUMN_NAME;
        String[] selectionargs = {type, arrayid, owner};
        return db.rawQuery(sql, selectionargs);


    }


    /**
     * Collects the subcategory of each row. A null or empty cursor gives null, and the cursor is
     * closed if it is not null. A non-empty cursor stays open for the caller.
     */
    public List<String> getServiceSubCategory(Cursor c) {

        List<String> outputString = new ArrayList<>();
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            while (!c.isAfterLast()) {
                String value = getCursorString(c, SUBCATEGORY);
                outputString.add(value);
                c.moveToNext();

            }

            return outputString;

        } else {
            if (c != null) {
                c.close();
            }
            return null;
        }

    }


    /**
     * Uses the same mapping as getServiceInfo; the cursor must not be null, and an empty one is
     * closed and gives null.
     */
    public List<Service> getServices(Cursor c) {

        List<Service> arrayservices = new ArrayList<>();
        if (c.getCount() > 0) {

            c.moveToFirst();
            while (!c.isAfterLast()) {
                Service service = new Service();

                service.id = getCursorString(c, ServiceInfoTable.SERVICEID);
                service.name = getCursorString(c, ServiceInfoTable.NAME);
                service.type = getCursorString(c, TYPE);
                service.serviceType = getCursorBoolean(c, ServiceInfoTable.SERVICETYPE);
                service.subCategory = getCursorString(c, ServiceInfoTable.SUBCATEGORY);

                arrayservices.add(service);

                c.moveToNext();

            }

            return arrayservices;

        } else {
            c.close();
            return null;
        }


    }

    /**
     * Builds len question marks separated by commas. For len 3 it gives "?,?,?", which is 5
     * characters, matching the builder capacity len * 2 - 1. A len of zero or less gives an empty
     * string.
     */
    String makePlaceholders(int len) {
        if (len >= 1) {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }

        return "";
    }

}
