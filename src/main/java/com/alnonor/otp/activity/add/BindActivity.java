/*
 * Runs the token binding screen. bind() looks up the first stored user, shows a progress dialog,
 * reads the device id and posts message 0 to BindHandler. That handler starts a BindThread, which
 * talks to the bind server and writes its results straight into this activity's fields. Worker
 * code reaches the UI through sendDialogMessage, and pushActivate tells the push channel about a
 * newly bound token. Leaving by the back control or the back key returns to LoginActivity, and
 * stored users are cleared when the "mark" setting is 0.
 */
package com.alnonor.otp.activity.add;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.zenlevex.otp.model.TokenInfo;
import com.zenlevex.otp.model.UserInfo;
import com.zenlevex.otp.dao.token.TokenDao;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.dao.user.UserDao;
import com.zenlevex.otp.dao.user.UserDaoFactory;
import com.zenlevex.otp.push.PushService;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;
import com.alnonor.otp.activity.main.LoginActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class BindActivity extends BaseActivity{

    /**
     * Package-level fields here are read and written directly by BindThread through
     * handler.activity.
     */
    TokenDao tokenStore = TokenDaoFactory.getDao(this);
    TokenInfo tokenData;
	    
    private UserDao dbManager = UserDaoFactory.getDao(this);
	UserInfo accountInfo;
	
    ProgressDialog progressDialog = null;
    AlertDialog alertDialog = null;
    String udid = "";
    int serverPort;
    String serverIp;
	private String pendingToken = "";
	
    String tokenValue = "";
    String accessCode = "";

    private boolean initialized = true;
    private boolean pushPending = false;
    
    private void initLayout(){
		setContentView(R.layout.bind_token);
		
		// Port the BindThread connects to. It is set here during onCreate, before any bind() click
		// can start a thread that reads it.
		serverPort = 58004;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	App.getInstance().addActivity(this);
             initLayout();
	}
    
    protected void onResume(){
    	super.onResume();
    }

    /**
     * Built as a field during construction on the main thread, so its messages are handled there
     * and the BindThread is started from the main looper.
     */
    Handler bindHandler = new BindHandler(this);
    
    public void bind(View v){
    	
    	// The "1=1" condition matches every row, so accountInfo is whichever user the DAO returns
    	// first; BindThread reads its user name.
    	accountInfo = dbManager.query("1=1");//查询表中的第一个用户
    	progressDialog = ProgressDialog.show(this, getResources().getString(R.string.act_just_a_moment), getResources().getString(R.string.act_is_activated), true);
    
    	// accountInfo and udid are set before the message is posted, so the worker thread sees
    	// them when it builds its request.
    	udid = ActivityHelper.getDeviceId(this);

    	Message msg = new Message();
    	msg.what = 0;
    	bindHandler.sendMessage(msg);
    }
    

    /**
     * Called from BindThread after a successful bind. With no open push socket, the serial is
     * handed to PushService through the "newtoken" extra. Otherwise an activate message is framed
     * and written to the existing socket, and failures getting its streams or writing are dropped
     * silently.
     */
    public void pushActivate(String tokenSerial){
    	pushPending = false;
    	Socket socket = PushService.getSocket();
		if(socket == null){
			Intent intent = new Intent(this, PushService.class);
			intent.putExtra("newtoken", tokenSerial);
			startService(intent);
		}else{
			OutputStream os = null;
			try{
				os = socket.getOutputStream();
				socket.getInputStream();
			}catch(IOException e){
				return ;
			}
			
			// Seconds since the epoch, used both to encode the device id and as the timestamp
			// field.
			long time = System.currentTimeMillis() / 1000;
			Map<String, String> map = new HashMap<String, String>();
			String deviceID = com.zenlevex.otp.crypto.device.DeviceIdEncoder.encode(ActivityHelper.getDeviceId(this), time);
			if(deviceID != null){
				map.put("deviceid", deviceID);
			}
			map.put("token", tokenSerial);
			map.put("devicetype", "0");
			map.put("procode", "activate");
			map.put("timestamp", Long.toString(time));
			
			String payload = com.zenlevex.otp.push.codec.MessageCodec.encode(map);
			byte[] sendPacket = new byte[payload.length() + 6];
			com.zenlevex.otp.push.PacketEncoder.encodePacket(payload, sendPacket);
			
			try {
				os.write(sendPacket);
				os.flush();
			} catch (IOException e) {}
			
		}
	}
	
	final Handler dialogHandler = new BindDialogHandler(this);
    /**
     * Posts to dialogHandler so BindThread can get a dialog shown on the main thread. what selects
     * the dialog kind, and messageId is a string resource id.
     */
    public void sendDialogMessage(int what, int messageId){
    	Message msg = new Message();
    	msg.arg1 = messageId;
    	msg.what = what;
    	dialogHandler.sendMessage(msg);
    }
	


	@Override
	public void back(View v){
		// A missing "mark" entry reads as 0, which clears the stored users. firstInit is then set
		// to true and every push setting is erased before login opens.
		SharedPreferences setting =getSharedPreferences("setting",MODE_PRIVATE);
		int mark= setting.getInt("mark",0);
		if(mark==0){
			com.zenlevex.otp.dao.user.UserDaoFactory.getDao(this).clear();
		}
		SharedPreferences isfirst=getSharedPreferences("isfirst",MODE_PRIVATE);
		SharedPreferences.Editor infoEditor =isfirst.edit();
		infoEditor.putBoolean("firstInit",true);
		infoEditor.commit();

		SharedPreferences pushSet = getSharedPreferences("pushInfo",MODE_PRIVATE);
		SharedPreferences.Editor edit = pushSet.edit();
		edit.clear();
		edit.commit();
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

    	boolean domore = false;
    	switch(keyCode){
    	case KeyEvent.KEYCODE_BACK:{
    		// Unlike back(), the back key leaves the firstInit flag and the push settings
    		// untouched.
    		SharedPreferences setting =getSharedPreferences("setting",MODE_PRIVATE);
    		int mark= setting.getInt("mark",0);
    		if(mark==0){
    			com.zenlevex.otp.dao.user.UserDaoFactory.getDao(this).clear();
    		}
    		Intent intent = new Intent(this,LoginActivity.class);
    		startActivity(intent);
    		finish();
    		domore = true;
    		break;
    	}
    	default:{
    		domore = super.onKeyDown(keyCode , event);
    		break;
    	}
    	
    	}
        return domore;
        
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
