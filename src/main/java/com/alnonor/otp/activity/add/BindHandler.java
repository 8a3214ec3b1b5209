/*
 * Handles BindActivity's message 0 on the main thread by starting a new BindThread, so the network
 * exchange runs off the UI thread.
 */
package com.alnonor.otp.activity.add;

import android.os.Handler;
import android.os.Message;

class BindHandler extends Handler{
	final BindActivity activity;
	
	BindHandler(BindActivity activity){
		this.activity = activity;
	}
	
	public void handleMessage(Message msg) {

		super.handleMessage(msg);
		switch(msg.what){
		case 0:{
			// 创建连接服务器线程
			BindThread readerThread  = new BindThread(this);
			readerThread.start();
			break;
			}
		}
	}
}
