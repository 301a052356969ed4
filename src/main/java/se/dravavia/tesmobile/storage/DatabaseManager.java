package se.dravavia.tesmobile.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one writable database among the storages, threads included. Each openDatabase counts
 * a user and each closeDatabase releases one; the database is closed when the last user
 * releases it. Some storage paths close more often than they open, so the count never goes
 * below zero, and openDatabase opens the database again if it was closed.
 */
public class DatabaseManager {
	private static DatabaseManager instance;

	private final SQLiteOpenHelper databaseHelper;
	private SQLiteDatabase database;
	private int openCounter = 0;

	private DatabaseManager(SQLiteOpenHelper helper) {
		databaseHelper = helper;
	}

	/**
	 * Called once at application start. Called again (a new Application), the helper replaces
	 * the previous one and the previous database is closed.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance != null && instance.database != null && instance.database.isOpen()) {
			instance.database.close();
		}
		instance = new DatabaseManager(helper);
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (database == null || !database.isOpen()) {
			database = databaseHelper.getWritableDatabase();
		}
		openCounter++;
		return database;
	}

	public synchronized void closeDatabase() {
		if (openCounter == 0) {
			return;
		}
		openCounter--;
		if (openCounter == 0 && database != null) {
			database.close();
		}
	}
}
