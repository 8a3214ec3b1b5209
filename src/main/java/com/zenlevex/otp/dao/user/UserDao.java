/*
 * Keeps the logged-in user in table user: insert adds a row, query returns the first match in id
 * order or null, and clear empties the table.
 */
package com.zenlevex.otp.dao.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenlevex.otp.db.DatabaseHelper;
import com.zenlevex.otp.model.UserInfo;

/**
 * The logged-in user in table user.
 */
public class UserDao implements DatabaseHelper.RowMapper<UserInfo> {

	private final Context context;

	UserDao(Context context) {
		this.context = context;
	}

	private DatabaseHelper db() {
		return DatabaseHelper.getInstance(context);
	}

	@Override
	public UserInfo map(Cursor c) {
		UserInfo info = new UserInfo();
		info.setId(c.getInt(c.getColumnIndexOrThrow("id")));
		info.setUserName(c.getString(c.getColumnIndexOrThrow("username")));
		info.setUserId(c.getString(c.getColumnIndexOrThrow("userid")));
		return info;
	}

	public UserInfo query(String where) {
		return db().queryFirst("user", where, this);
	}

	public void insert(UserInfo info) {
		ContentValues v = new ContentValues();
		v.put("username", info.getUserName());
		v.put("userid", info.getUserId());
		// Old rows are not removed here, so after several inserts without clear, query matching
		// all rows returns the lowest id.
		db().insert("user", v);
	}

	public void clear() {
		// Null where and args delete every row.
		db().delete("user", null, null);
	}
}
