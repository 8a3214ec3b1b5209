/*
 * Shows a static about screen and registers itself with the App singleton on creation. The
 * on-screen back control and the hardware back key both just finish the activity, while other keys
 * go to the base class.
 */
package com.alnonor.otp.activity.about;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;

public class AboutAppActivity extends BaseActivity {
	
	@Override
	public void back(View v){
		finish(); 
	}
	
	private void initLayout(){
		setContentView(R.layout.about_app);
   }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		initLayout();
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean domore = false;
    	switch(keyCode){
    	case KeyEvent.KEYCODE_BACK:{
    		finish();
    		domore = true;
    		break;
    	}
    	default:{
    		// Keys other than back are passed to the base class handler, whose result says whether
    		// the key was consumed.
    		domore = super.handleKeyDown(keyCode, event);
    		break;
    	}  

    	}
        return domore;
    }
	
    @Override
	protected void onResume() {
		super.onResume();
	}

}
