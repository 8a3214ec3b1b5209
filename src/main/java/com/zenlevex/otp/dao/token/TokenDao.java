/*
 * Stores bound tokens in table token and maps each row to TokenInfo. Rows come in through
 * insertToken and leave by serial or by raw where; the counter is the only column updated in
 * place, keyed by the row id read back into tokenId.
 */
package com.zenlevex.otp.dao.token;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenlevex.otp.db.DatabaseHelper;
import com.zenlevex.otp.model.TokenInfo;

import java.util.List;

/**
 * The bound tokens in table token.
 */
public class TokenDao implements DatabaseHelper.RowMapper<TokenInfo> {

	private final Context context;

	TokenDao(Context context) {
		this.context = context;
	}

	private DatabaseHelper db() {
		return DatabaseHelper.getInstance(context);
	}

	@Override
	public TokenInfo map(Cursor c) {
		TokenInfo info = new TokenInfo();
		// The row id becomes tokenId, the key updateCounter needs.
		info.setTokenId(c.getInt(c.getColumnIndexOrThrow("id")));
		info.setTokenNum(c.getString(c.getColumnIndexOrThrow("token")));
		info.setAccessCode(c.getString(c.getColumnIndexOrThrow("accesscode")));
		info.setAccessPassword(c.getString(c.getColumnIndexOrThrow("accesspwd")));
		info.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
		info.setModeParam(c.getInt(c.getColumnIndexOrThrow("modeparam")));
		info.setCounter(c.getLong(c.getColumnIndexOrThrow("counter")));
		return info;
	}

	public TokenInfo query(String where) {
		return db().queryFirst("token", where, this);
	}

	public List<TokenInfo> queryList(String where) {
		return db().query("token", where, this);
	}

	public void insertToken(TokenInfo info) {
		ContentValues v = new ContentValues();
		// id is omitted so SQLite assigns it; the new id is not written back to info, so read the
		// row again to get it.
		v.put("token", info.getTokenNum());
		v.put("accesscode", info.getAccessCode());
		v.put("accesspwd", info.getAccessPassword());
		v.put("status", info.getStatus());
		v.put("modeparam", info.getModeParam());
		v.put("counter", info.getCounter());
		db().insert("token", v);
	}

	public void deleteToken(String serial) {
		// The serial is bound as an argument, and every row with that serial is removed.
		db().delete("token", "token = ?", new String[] { serial });
	}

	public void deleteWhere(String where) {
		// where is used as given; null removes every token.
		db().delete("token", where, null);
	}

	public void updateCounter(int tokenId, String counter) {
		ContentValues v = new ContentValues();
		// Parsed before writing, so a non-numeric counter throws NumberFormatException and nothing
		// changes; "0042" is stored as 42.
		v.put("counter", Long.parseLong(counter));
		db().update("token", v, tokenId);
	}
}
