/*
 * Opens a SQLite database through SQLiteOpenHelper, by default "bind_db.db" at schema version 1,
 * and creates bind_table when the database is first created. The authstate4offline table is not
 * made in onCreate; callers create it on demand with createAuthStateTableIfMissing, which first
 * looks it up in sqlite_master. recreateBindTable drops bind_table and builds it again with the
 * same columns as onCreate, so all its rows are lost.
 */
package com.drarozo.authenticator.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	public DatabaseHelper(Context context) {
		this(context, "bind_db.db", null, 1);
	}

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The factory argument is not passed on; null is given, so the default cursor factory is
		// used.
		super(context, name, null, version);
	}

	public void createAuthStateTableIfMissing(SQLiteDatabase db) {
		// A row in sqlite_master with this name means the table exists; a count of zero or a null
		// cursor leads to the CREATE below.
		Cursor ret = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='authstate4offline'", null);
		if(ret == null || ret.getCount() <= 0)
		{
			db.execSQL("CREATE TABLE authstate4offline( "
					+ "fdid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ "fdkey TEXT(20) NULL, "
					+ "fdauthstate INTEGER"
					+ ");");
		}
		// The cursor is closed on both paths, whether or not the table was created.
		if(ret != null) ret.close();
		return;
	}
	public void recreateBindTable(SQLiteDatabase db){
		// There is no IF EXISTS here, so this throws an SQLException if bind_table is absent and
		// the CREATE is never reached.
		db.execSQL("DROP TABLE bind_table");
		db.execSQL("CREATE TABLE IF NOT EXISTS bind_table( "
				+ "fdid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ "fdliaoid TEXT(10) NULL, "
				+ "fdkey TEXT(20) NULL, "
				+ "fdstate INTEGER, " 
				+ "fdliaoname TEXT(100) NULL, "
				+ "public_key TEXT(100) NULL, "
				+ "private_key TEXT(100) NULL, " 
				+ "fdcurrent INTEGER "
				+ ");");
	}
	
	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS bind_table( "
				+ "fdid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ "fdliaoid TEXT(10) NULL, "
				+ "fdkey TEXT(20) NULL, "
				+ "fdstate INTEGER, " 
				+ "fdliaoname TEXT(100) NULL, "
				+ "public_key TEXT(100) NULL, "
				+ "private_key TEXT(100) NULL, " 
				+ "fdcurrent INTEGER "
				+ ");");
	}

	/**
	 * No migration steps run, so a higher version number leaves the existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
