/*
 * Maps this device's row of table device to DeviceInfo and back, passing every read and write to
 * the shared DatabaseHelper. Each getInstance call returns a new DAO that keeps only the context
 * and fetches the helper per operation.
 */
package com.zenlevex.otp.dao.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenlevex.otp.db.DatabaseHelper;
import com.zenlevex.otp.model.DeviceInfo;

public class DeviceInfoDaoImpl implements DeviceInfoDao, DatabaseHelper.RowMapper<DeviceInfo> {

	private final Context context;

	private DeviceInfoDaoImpl(Context context) {
		this.context = context;
	}

	public static DeviceInfoDao getInstance(Context ctx) {
		return new DeviceInfoDaoImpl(ctx);
	}

	private DatabaseHelper db() {
		return DatabaseHelper.getInstance(context);
	}

	@Override
	public DeviceInfo map(Cursor c) {
		DeviceInfo info = new DeviceInfo();
		// Columns are found by name, so a missing column throws IllegalArgumentException.
		info.setId(c.getInt(c.getColumnIndexOrThrow("id")));
		info.setTokenSn(c.getString(c.getColumnIndexOrThrow("tokensn")));
		info.setMac(c.getString(c.getColumnIndexOrThrow("mac")));
		return info;
	}

	private ContentValues values(DeviceInfo info) {
		ContentValues v = new ContentValues();
		// id is left out, so the database assigns it on insert and update never rewrites it.
		v.put("tokensn", info.getTokenSn());
		v.put("mac", info.getMac());
		return v;
	}

	@Override
	public void insert(DeviceInfo info) {
		db().insert("device", values(info));
	}

	@Override
	public DeviceInfo query(String where) {
		return db().queryFirst("device", where, this);
	}

	@Override
	public void update(DeviceInfo info) {
		// The row is matched by info.getId(), so pass an object read by query.
		db().update("device", values(info), info.getId());
	}
}
