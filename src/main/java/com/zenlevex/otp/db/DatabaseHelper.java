/*
 * Holds one SQLiteOpenHelper for otp.db and gives the DAOs generic query, insert, update and
 * delete on it. getInstance keys the single helper on the application context, and onCreate makes
 * all five tables at version 1. query walks the cursor in id order and hands each row to the
 * caller's RowMapper; update matches by id only.
 */
package com.zenlevex.otp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store. Tables: safe, token, user, device, setting. The DAOs read rows through
 * query with a RowMapper, so the cursor loop lives here only.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public interface RowMapper<T> {
		T map(Cursor cursor);
	}

	/**
	 * Replaced whenever getInstance sees a different application context.
	 */
	private static DatabaseHelper instance;

	private final Context context;

	private DatabaseHelper(Context context) {
		super(context, "otp.db", null, 1);
		this.context = context;
	}

	/**
	 * One helper per application object.
	 */
	public static synchronized DatabaseHelper getInstance(Context ctx) {
		// A context whose getApplicationContext is null is used itself.
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// Identity comparison: a different context closes the old helper and opens a new one, so
		// DAOs fetch the helper per call instead of keeping it.
		if (instance == null || instance.context != app) {
			if (instance != null) {
				instance.close();
			}
			instance = new DatabaseHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE safe (id INTEGER PRIMARY KEY AUTOINCREMENT, safetype INTEGER, safevalue TEXT)");
		db.execSQL("CREATE TABLE token (id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT, accesscode TEXT,"
				+ " accesspwd TEXT, status INTEGER, modeparam INTEGER, counter INTEGER)");
		db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, userid TEXT)");
		db.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY AUTOINCREMENT, tokensn TEXT, mac TEXT)");
		db.execSQL("CREATE TABLE setting (id INTEGER PRIMARY KEY AUTOINCREMENT, timeoffset INTEGER,"
				+ " errnumbers INTEGER, lockexpiredtime INTEGER, lockexpiredseconds INTEGER)");
	}

	/**
	 * Empty, so raising the version number leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Rows of table that match where (used as given), mapped in id order.
	 */
	public <T> List<T> query(String table, String where, RowMapper<T> mapper) {
		List<T> list = new ArrayList<T>();
		// Null columns select all; ordering by id makes queryFirst return the lowest-id match.
		Cursor cursor = getReadableDatabase().query(table, null, where, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				list.add(mapper.map(cursor));
			}
		} finally {
			// Closed in finally so a throwing mapper does not leave the cursor open.
			cursor.close();
		}
		return list;
	}

	public <T> T queryFirst(String table, String where, RowMapper<T> mapper) {
		List<T> list = query(table, where, mapper);
		// Every matching row is mapped before the first is taken.
		return list.isEmpty() ? null : list.get(0);
	}

	public long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public void update(String table, ContentValues values, int id) {
		// The id is bound as a string argument; no row with that id means nothing changes.
		getWritableDatabase().update(table, values, "id = ?", new String[] { String.valueOf(id) });
	}

	public void delete(String table, String where, String[] args) {
		getWritableDatabase().delete(table, where, args);
	}
}
