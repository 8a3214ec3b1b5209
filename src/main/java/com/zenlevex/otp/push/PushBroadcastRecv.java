/*
 * Receives broadcasts and ignores them, since onReceive does nothing.
 */
package com.zenlevex.otp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushBroadcastRecv extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
