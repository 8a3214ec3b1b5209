/*
 * Maps the setting row, which holds the clock offset and lock record, to Setting and back. insert
 * writes the new row id into the object, so later update calls on that same object reach the row,
 * as ActivityHelper.getLockSetting relies on.
 */
package com.zenlevex.otp.dao.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenlevex.otp.db.DatabaseHelper;
import com.zenlevex.otp.entity.Setting;

/**
 * The setting row: clock offset and lock record.
 */
public class SettingDao implements DatabaseHelper.RowMapper<Setting> {

	private final Context context;

	SettingDao(Context context) {
		this.context = context;
	}

	private DatabaseHelper db() {
		return DatabaseHelper.getInstance(context);
	}

	@Override
	public Setting map(Cursor c) {
		Setting s = new Setting();
		s.setId(c.getInt(c.getColumnIndexOrThrow("id")));
		s.setTimeOffset(c.getLong(c.getColumnIndexOrThrow("timeoffset")));
		s.setErrNumbers(c.getInt(c.getColumnIndexOrThrow("errnumbers")));
		s.setLockExpiredTime(c.getLong(c.getColumnIndexOrThrow("lockexpiredtime")));
		s.setLockExpiredSeconds(c.getInt(c.getColumnIndexOrThrow("lockexpiredseconds")));
		return s;
	}

	private ContentValues values(Setting s) {
		ContentValues v = new ContentValues();
		v.put("timeoffset", s.getTimeOffset());
		v.put("errnumbers", s.getErrNumbers());
		v.put("lockexpiredtime", s.getLockExpiredTime());
		v.put("lockexpiredseconds", s.getLockExpiredSeconds());
		return v;
	}

	public Setting query(String where) {
		return db().queryFirst("setting", where, this);
	}

	public void insert(Setting s) {
		// The result is the new rowid, or -1 when the insert fails; it is narrowed to int and
		// stored in s.
		s.setId((int) db().insert("setting", values(s)));
	}

	public void update(Setting s) {
		// All four value columns are written, so an object with an old timeOffset overwrites the
		// stored offset.
		db().update("setting", values(s), s.getId());
	}
}
