/*
 * Opens a SQLite file lazily on the first request. When the stored user_version is below the
 * requested version, it runs onCreate or onUpgrade inside one transaction. It then caches the open
 * handle. Readable and writable requests share that handle, and all entry points synchronize on
 * the helper, so concurrent callers receive the same database.
 */
package de.ralsabex.tourenframework.app.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Android's open helper contract, but the file is found through the overridable
 * getDatabasePath, so that a subclass can open a database outside the app's databases folder.
 */
public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final SQLiteDatabase.CursorFactory factory;
	private final int version;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	public synchronized SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	/**
	 * The database stays open and is returned again until it or this helper is closed.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null && database.isOpen())
			return database;
		File file = getDatabasePath(name);
		// The folder is created first because opening a database creates the file but not missing
		// parent directories.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, factory);
		// A file whose version is already at or above version is opened as is, with no downgrade
		// callback.
		int current = db.getVersion();
		// version 0 is a new file
		if (current < version) {
			db.beginTransaction();
			try {
				if (current == 0)
					onCreate(db);
				else
					onUpgrade(db, current, version);
				// The version is written inside the transaction, so if a callback throws, the
				// schema changes and the version roll back together and the next call tries again.
				db.setVersion(version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		database = db;
		onOpen(db);
		return db;
	}

	public synchronized void close() {
		if (database != null && database.isOpen())
			database.close();
		database = null;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void onOpen(SQLiteDatabase db) {
	}

	protected File getDatabasePath(String name) {
		return context.getDatabasePath(name);
	}
}
