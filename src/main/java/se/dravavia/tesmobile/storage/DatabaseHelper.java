package se.dravavia.tesmobile.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.dravavia.tesmobile.storage.schema.SttMobileSchema;

/**
 * Opens the app's SQLite database, named after the schema, and creates the tables of
 * SttMobileSchema. A new version drops and recreates them, which is how new columns arrive.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, SttMobileSchema.SCHEMA_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String createTable : SttMobileSchema.getTableCreationList().values()) {
			db.execSQL(createTable);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String dropTable : SttMobileSchema.getDropList().values()) {
			db.execSQL(dropTable);
		}
		onCreate(db);
	}
}
