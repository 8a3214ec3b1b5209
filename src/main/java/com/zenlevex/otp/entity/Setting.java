package com.zenlevex.otp.entity;

/**
 * The one setting row: clock offset in seconds and the password lock record (errNumbers = tries left,
 * lockExpiredTime = epoch seconds the lock began, lockExpiredSeconds = its length).
 */
public class Setting {

	private int id;
	private long timeOffset;
	private int errNumbers;
	private long lockExpiredTime;
	private int lockExpiredSeconds;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	public int getErrNumbers() {
		return errNumbers;
	}

	public void setErrNumbers(int errNumbers) {
		this.errNumbers = errNumbers;
	}

	public long getLockExpiredTime() {
		return lockExpiredTime;
	}

	public void setLockExpiredTime(long lockExpiredTime) {
		this.lockExpiredTime = lockExpiredTime;
	}

	public int getLockExpiredSeconds() {
		return lockExpiredSeconds;
	}

	public void setLockExpiredSeconds(int lockExpiredSeconds) {
		this.lockExpiredSeconds = lockExpiredSeconds;
	}

	/** Tries allowed before the lock. */
	public int getMaxErrorCount() {
		return 5;
	}
}
