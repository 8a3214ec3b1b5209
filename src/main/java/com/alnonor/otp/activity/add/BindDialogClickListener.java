/*
 * Button listener with an empty body; the alert still closes on the positive button by the
 * dialog's default behavior.
 */
package com.alnonor.otp.activity.add;

import android.content.DialogInterface;

class BindDialogClickListener implements DialogInterface.OnClickListener{
	final BindDialogHandler handler;
	
	BindDialogClickListener(BindDialogHandler handler){
		this.handler = handler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 仅关闭对话框
	}
}
