/*
 * Reads and writes table safe as SafeInfo objects through DatabaseHelper. query gives the first
 * match in id order or null, queryList every match; where goes into the SQL as given, with no
 * bound arguments.
 */
package com.zenlevex.otp.dao.safe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenlevex.otp.db.DatabaseHelper;
import com.zenlevex.otp.model.SafeInfo;

import java.util.List;

/**
 * The security passwords in table safe.
 */
public class SafeInfoDao implements DatabaseHelper.RowMapper<SafeInfo> {

	private final Context context;

	/**
	 * Package-private: instances come from SafeInfoDaoFactory.
	 */
	SafeInfoDao(Context context) {
		this.context = context;
	}

	private DatabaseHelper db() {
		return DatabaseHelper.getInstance(context);
	}

	@Override
	public SafeInfo map(Cursor c) {
		SafeInfo info = new SafeInfo();
		info.setId(c.getInt(c.getColumnIndexOrThrow("id")));
		info.setSafeType(c.getInt(c.getColumnIndexOrThrow("safetype")));
		info.setSafeValue(c.getString(c.getColumnIndexOrThrow("safevalue")));
		return info;
	}

	private ContentValues values(SafeInfo info) {
		ContentValues v = new ContentValues();
		v.put("safetype", info.getSafeType());
		v.put("safevalue", info.getSafeValue());
		return v;
	}

	public SafeInfo query(String where) {
		// When several rows match, the one with the lowest id is returned.
		return db().queryFirst("safe", where, this);
	}

	public List<SafeInfo> queryList(String where) {
		return db().query("safe", where, this);
	}

	public void insert(SafeInfo info) {
		db().insert("safe", values(info));
	}

	public void update(SafeInfo info) {
		// Only the row with info.getId() changes; the id itself is never written.
		db().update("safe", values(info), info.getId());
	}

	public void delete(String where) {
		// A null where deletes every row of table safe.
		db().delete("safe", where, null);
	}
}
