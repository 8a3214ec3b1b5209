package com.zenlevex.otp.dao.device;

import com.zenlevex.otp.model.DeviceInfo;

/**
 * This device's row in table device.
 */
public interface DeviceInfoDao {

	void insert(DeviceInfo info);

	DeviceInfo query(String where);

	void update(DeviceInfo info);
}
