/*
 * Shows tip dialogs on the main thread for BindActivity. For what 1 it builds a non-cancelable
 * alert whose text is the string resource id in arg1, and its OK button only closes it.
 */
package com.alnonor.otp.activity.add;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.alnonor.otp.activity.R;

class BindDialogHandler extends Handler{
	final BindActivity activity;
	
	BindDialogHandler(BindActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		super.handleMessage(msg);
		AlertDialog.Builder tipBuilder;
		
		// Any other what value is ignored.
		switch(msg.what){
		case 1:
			tipBuilder = new AlertDialog.Builder(activity)
				.setTitle(R.string.act_tip)
                .setPositiveButton(R.string.btn_OK, new BindDialogClickListener(this));
			
			tipBuilder.setCancelable(false);
			tipBuilder.setMessage(activity.getResources().getString(msg.arg1));
			tipBuilder.show();
			break;
		}
	}
	
}
