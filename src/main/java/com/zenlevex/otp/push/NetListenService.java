/*
 * Starts or stops PushService on connectivity broadcasts: a connected network with a saved push
 * host and non-zero port in "pushInfo" starts it, and a lost network while a socket exists stops
 * it. Broadcasts without network info are ignored.
 */
package com.zenlevex.otp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetListenService extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			if (info != null) {
				boolean connected = info.getState() == NetworkInfo.State.CONNECTED;
				Intent it = new Intent(context, PushService.class);
				if (connected) {
					// start push service
					SharedPreferences prefs = context.getSharedPreferences(
							"pushInfo", Context.MODE_PRIVATE);
					String ip = prefs.getString("puship", null);
					int port = prefs.getInt("pushport", 0x0);
					if (ip != null && port != 0x0) {
						context.startService(it);
					}
				} else {
					// stop push service

					if (PushService.getSocket() != null) {
						// getSocket is null before the first connect and after onDestroy, so
						// nothing is stopped then.
						context.stopService(it);
					}
				}
			}
		}
	}
}
