/*
 * Keeps a long-lived TCP link to the push server and acts on what it sends. onStartCommand reads
 * the host and port from "pushInfo" and starts a ConnectThread, which connects and calls
 * runConnection; that starts a 60-second keep-alive Timer, sends a "register" packet and loops
 * reading framed packets, answering "repregister" with pending activations and "login" with a
 * refusal, a login screen or a notification. The socket, address, connection flag, timer and
 * thread are static so NetListenService, ConnectThread and later service instances share them.
 * onDestroy closes the link, cancels the timer and starts the service again.
 */
package com.zenlevex.otp.push;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.zenlevex.otp.common.Constants;
import com.zenlevex.otp.crypto.device.DeviceIdEncoder;
import com.zenlevex.otp.dao.token.TokenDao;
import com.zenlevex.otp.dao.token.TokenDaoFactory;
import com.zenlevex.otp.push.codec.MessageCodec;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.MainActivity;
import com.alnonor.otp.activity.push.PushLoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class PushService extends Service {

    /**
     * Streams of the current socket, set in runConnection; KeepAliveTask writes to outputStream
     * from the Timer thread while the receive loop also writes to it.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Length of the last packet read, header and trailer included.
     */
    int readCount = 0;

    private SharedPreferences prefs = null;

    /**
     * Null until ConnectThread connects and again after onDestroy; NetListenService checks it
     * through getSocket to decide whether to stop the service.
     */
    static Socket socket = null;
    /**
     * Reloaded from "pushInfo" on every onStartCommand; ConnectThread skips connecting while the
     * host is null or the port is 0.
     */
    static String pushIp = null;
    static int pushPort = 0;
    /**
     * Set true at the start of runConnection and cleared only in onDestroy; together with
     * connectThread it keeps onStartCommand from opening a second link.
     */
    private static boolean connected = false;
    /**
     * Created once while null and cancelled in onDestroy, so a second runConnection adds no second
     * keep-alive schedule.
     */
    private static Timer keepAliveTimer = null;
    private static ConnectThread connectThread = null;

    int pushCounter = 0;
    /**
     * Both are filled in onStartCommand before the connect thread starts, so the foreground and
     * top-task checks can use them.
     */
    private String packageName;
    private ActivityManager activityManager;

    /**
     * 发送激活报文
     *
     * @param pushToken
     * @param outputStream
     * @return 0 表示发送成功, -1 表示发送失败
     */
    private int sendActivate(String pushToken, OutputStream outputStream) {
        // Starts at -1 and becomes 0 only after the whole packet is written and flushed; any
        // IOException leaves -1.
        int ret = -1;
        String devId = ActivityHelper.getDeviceId(PushService.this);
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> params = null;
        // The device id is encoded with the same seconds timestamp that goes into the message; a
        // null result omits the deviceid key.
        String encodeDeviceID = DeviceIdEncoder.encode(devId, timestamp);

        params = new HashMap<String, String>();
        if (encodeDeviceID != null)
            params.put("deviceid", encodeDeviceID);
        // 传递推送token
        params.put("token", pushToken);
        // Android
        params.put("devicetype", "0");
        params.put("procode", "activate");
        params.put("timestamp", Long.toString(timestamp));

        String json = MessageCodec.encode(params);

        byte[] sendByte = new byte[json.length() + 6];
        // encodePacket fills sendByte with header 0x55 0x66, a two-byte big-endian length, the
        // JSON and trailer 0x66 0x55, so the buffer is six bytes longer than the JSON.
        PacketEncoder.encodePacket(json, sendByte);
        // 发送激活信息
        try {
            outputStream.write(sendByte);
            outputStream.flush();
            ret = 0;
        } catch (IOException e1) {
            ret = -1;
        }
        return ret;
    }

    /**
     * 在已建立的连接上注册,并循环处理收到的推送报文
     *
     * @throws IOException
     */
    final void runConnection(Intent intent) throws IOException {
        // Marked connected before any I/O so onStartCommand starts no second ConnectThread while
        // this call waits below.
        connected = true;
        String pushToken = null;

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        KeepAliveTask keepAliveTask = new KeepAliveTask(this);

        if (keepAliveTimer == null) {
            keepAliveTimer = new Timer();
            // The first keep-alive fires after 2 ms and then every 60000 ms, so it reaches the
            // server before the register message, which follows the 3-second sleep.
            keepAliveTimer.scheduleAtFixedRate(keepAliveTask, 2L, 60000L);
        }

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        try {
            String devId = ActivityHelper.getDeviceId(PushService.this);
            // 发送注册信息
            long timestamp = System.currentTimeMillis() / 1000;
            Map<String, String> params = null;
            String encodeDeviceID = DeviceIdEncoder.encode(devId, timestamp);

            params = new HashMap<String, String>();
            if (encodeDeviceID != null)
                params.put("deviceid", encodeDeviceID);

            params.put("procode", "register");
            params.put("timestamp", Long.toString(timestamp));

            String json = MessageCodec.encode(params);
            // A 40-character JSON becomes a 46-byte packet whose length bytes are 0x00 0x28.
            byte[] sendByte = new byte[json.length() + 6];
            PacketEncoder.encodePacket(json, sendByte);

            outputStream.write(sendByte);
            outputStream.flush();

            for (;;) {
                // readPacket blocks until a full frame arrives and throws EOFException when the
                // server closes the stream; that IOException ends the loop through the catch and
                // finally below.
                byte[] packet = PacketEncoder.readPacket(inputStream);
                readCount = packet.length;

                if (readCount <= 0) {
                    stopSelf();
                    return;
                }

                // 根据收到的报文类型,执行相应的操作 相应业务类型
                if (packet[0] == (byte) 0x55 && packet[1] == (byte) 0x66
                        && packet[readCount - 2] == (byte) 0x66
                        && packet[readCount - 1] == (byte) 0x55) {

                    // the count of data actually.
                    int count = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);

                    // the length field disagrees with the packet read
                    if (count != (readCount - 6)) {
                        continue;
                    }

                    // transfer received message to specific push protocol in string

                    String packetText = new String(packet, "UTF-8");

                    // The trailer bytes 0x66 0x55 read as "fU" in the decoded text, so the payload
                    // is the text between the four header and length bytes and the first "fU".
                    int index = packetText.indexOf("fU");
                    Map<String, String> dict = MessageCodec.decode(packetText.substring(4, index));
                    // A reply with a non-success error code is never handled by procode: codes 13
                    // and 15 raise a toast, and every such code skips to the next packet.
                    String err = dict.get("error");

                    //判断返回错误码
                    if (err != null && Integer.parseInt(err) != Constants.ERR_SUCCESS) {

                        if (Integer.parseInt(err) == 13) {
                            // The toast is posted to the main looper because this loop runs on the
                            // ConnectThread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new ActivateErrorToast(this));
                        } else if (Integer.parseInt(err) == 15) { // Register error
                            Handler registerErrorHandler = new Handler(Looper.getMainLooper());
                            registerErrorHandler.post(new RegisterErrorToast(this));
                        }
                        continue;
                    }

                    //判断返回的procode,根据procode做相应的处理
                    {
                        String procode = dict.get("procode");
                        String loginToken;
                        String runId; // 登录报文
                        // 程序是否位于前台,是否已锁定,是否位于锁屏界面
                        boolean isForeground = true;
                        boolean isLocked = true;
                        boolean isLockScreen = false;
                        String systemDesc;

                        long ntime = System.currentTimeMillis() / 1000;
                        // registration
                        if (procode == null) {
                        } else if (procode.equals("repregister")) {
                            int tokenNum = Integer.parseInt(dict.get("tokennum"));
                            if (tokenNum > 0) {
                                TokenDao tokenDao = TokenDaoFactory.getDao(this);

                                for (int i = 0; i < tokenNum; i++) {
                                    String serial = dict.get("token" + i);
                                    String where = "token=" + DatabaseUtils.sqlEscapeString(String.valueOf(serial));

                                    //判断手机表中是否存在传过来的push token
                                    if (!CheckUtil.isNotEmpty(tokenDao.query(where))) {
                                        // 手机表中不存在该push token,不做处理
                                    }
                                }
                            }

                            //执行未完成的重新激活操作(修改token)
                            SharedPreferences needReactivateTokenSp = getSharedPreferences("needreactivate", Context.MODE_PRIVATE);
                            // A token saved by ConnectThread when an earlier connection ended is
                            // activated now, then the key is cleared so it is sent once per save.
                            String needReactivateToken = needReactivateTokenSp.getString("needtoken", null);
                            if (needReactivateToken != null) {
                                sendActivate(needReactivateToken, outputStream);
                                SharedPreferences.Editor editor = needReactivateTokenSp.edit();
                                editor.putString("needtoken", null);
                                editor.commit();
                            }

                            // The "newtoken" extra of the intent that started this connection is
                            // activated after any pending one; ConnectThread stores the same extra
                            // as pending when this connection ends.
                            pushToken = intent == null || intent.getExtras() == null ? null : intent.getExtras()
                                    .getString("newtoken");

                            // 重新激活
                            if (pushToken != null) {
                                sendActivate(pushToken, outputStream);
                            }
                        } else if (procode.equals("repactivate")) {
                        } else if (procode.equals("login")) {
                            //已登录等待处理
                            runId = dict.get("runid");
                            loginToken = dict.get("token");
                            systemDesc = dict.get("systemdesc");

                            // A login is allowed only for a token in the local token list; an
                            // empty list refuses every request.
                            List<String> allToken = ActivityHelper.getTokenList(PushService.this);

                            if (!CheckUtil.isNotEmpty(allToken) || !allToken.contains(loginToken)) {
                                //登录不允许,手机表中没有传过来的token
                                OutputStream outputStream = socket.getOutputStream();
                                // The refusal echoes the runid from the request, with loginpermit
                                // "n" and error 12, and the loop moves on to the next packet.
                                params = new HashMap<String, String>();
                                params.put("procode", "replogin");
                                params.put("loginpermit", "n");
                                params.put("runid", runId);
                                params.put("error", "12"); //登录失败错误码

                                json = MessageCodec.encode(params);
                                sendByte = new byte[json.length() + 6];
                                PacketEncoder.encodePacket(json, sendByte);

                                outputStream.write(sendByte);
                                outputStream.flush();
                                continue;
                            }

                            // The runid, token and system description are saved before either
                            // branch below runs, so both the login screen and the notification
                            // path find them.
                            SharedPreferences loginRunIdSp = getSharedPreferences("runID", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = loginRunIdSp.edit();
                            editor.putString("runid", runId);
                            editor.putString("pushToken", loginToken);
                            editor.putString("systeminfo", systemDesc);
                            editor.commit();

                            //查看程序是否处于前台
                            isForeground = isAppInForeground();
                            //程序是否被锁定
                            isLocked = App.getInstance().locked;

                            //程序处于锁屏界面
                            isLockScreen = isOnLockScreen();

                            // 程序处于非锁态、位于前台且不在锁屏界面时,跳转到推送登录界面
                            if (isForeground && !isLocked && !isLockScreen) {

                                // PushLoginActivity opens directly only when the app is in the
                                // foreground, unlocked and off the PIN or gesture screens, and
                                // only if it is not already on top.
                                if (!isOnPushLoginPage()) {
                                    Intent it = new Intent(PushService.this,
                                            PushLoginActivity.class);
                                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(it);
                                }

                            } else {

                                // Otherwise MainActivity is the target and the "push" preferences
                                // record why: from=100 always, isBack=100 when not in the
                                // foreground, and isLogin=100 on a lock screen, where no
                                // notification is shown. Example: app in background, no lock
                                // screen gives from and isBack plus a notification.
                                Intent it = new Intent(PushService.this,
                                        MainActivity.class);

                                SharedPreferences prefs = getSharedPreferences(
                                        "push", Context.MODE_PRIVATE);
                                SharedPreferences.Editor pushEditor = prefs.edit();
                                pushEditor.putInt("from", 100);

                                if (!isAppInForeground()) {
                                    pushEditor.putInt("isBack", 100);
                                }

                                if (isLockScreen) {
                                    pushEditor.putInt("isLogin", 100);
                                } else {

                                    NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                                            PushService.this)
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setContentTitle(getResources()
                                                    .getString(
                                                            R.string.push_login_title))
                                            .setContentText(getResources()
                                                    .getString(
                                                            R.string.push_login_text));
                                    mBuilder.setAutoCancel(true);

                                    // 得到PendingIntent对象
                                    PendingIntent pIntent = PendingIntent
                                            .getActivity(
                                                    PushService.this,
                                                    100, it, 0); // 点击后发送Intent给Android系统

                                    mBuilder.setContentIntent(pIntent); // 设置PendingIntent
                                    final int NOTIFY_ID_1 = 999;
                                    // The fixed id 999 makes each new login notification replace
                                    // the previous one, and auto-cancel removes it once tapped.
                                    nm.notify(NOTIFY_ID_1, mBuilder.getNotification());
                                }
                                // Committed after the notification branch so all flags are written
                                // together.
                                pushEditor.commit();
                            }
                        } else if (procode.equals("reset")) {
                        } else if (procode.equals("repkeepalive")) {
                            //心跳应答
                        }
                    }
                } // receive one sector of the stream.
            } // receive data on and on
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Any exit from the loop, by exception or return, stops the service, which leads to
            // onDestroy and a new start.
            stopSelf();
        }

    }


    public static Socket getSocket() {
        return socket;
    }


    public void startPushService() {
        Intent it = new Intent(this, PushService.class);
        // Sends a start request for this same service; onDestroy uses it to bring the service
        // back.
        startService(it);
    }

    public boolean isAppInForeground() {
        //查看程序进程是否处于前台
        List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
        // True only when a process named like this package has IMPORTANCE_FOREGROUND; a null
        // process list counts as background.
        if (appProcessList != null) {
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isOnLockScreen() {
        // Looks only at the top task's top activity; a match with any of the four PIN or gesture
        // activities counts as the lock screen.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo topTask = tasks.get(0);
        String cls = topTask.topActivity.getClassName();
        boolean onLockScreen = false;
        if (cls.equals("com.alnonor.otp.activity.main.LockAppCheckPinActivity") || cls.equals("com.alnonor.otp.activity.main.LockScreenCheckPinActivity")
                || cls.equals("com.alnonor.otp.activity.main.LoginByPinActivity") || cls.equals("com.alnonor.otp.activity.main.UnlockGesturePasswordActivity")) {
            onLockScreen = true;
        }

        return onLockScreen;
    }

    public boolean isOnPushLoginPage() {
        // Same top-task check, matched against PushLoginActivity alone, so the login screen is not
        // stacked twice.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo topTask = tasks.get(0);
        String cls = topTask.topActivity.getClassName();
        return cls.equals("com.alnonor.otp.activity.push.PushLoginActivity");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Destructor
     */
    @Override
    public void onDestroy() {

        // Only a connected service holds a socket to close; the static fields are reset so the
        // next start reconnects.
        if (connected) {

            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            connected = false;
        }

        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }


        // Both fields were just cleared, so this check holds and every destroy issues a new start
        // request.
        if (!connected && keepAliveTimer == null) {
            startPushService();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The address is reread on each start so a changed host or port is used on the next
        // connect.
        prefs = getSharedPreferences("pushInfo", Context.MODE_PRIVATE);

        PushService.pushIp = prefs.getString("puship", null);
        PushService.pushPort = prefs.getInt("pushport", 0x0);

        activityManager =
                (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        packageName = getPackageName();

        // will connect push server if not connected nor connecting.
        if (!connected && (connectThread == null || !connectThread.isAlive())) {
            // A new ConnectThread runs only when not connected and no earlier thread is alive;
            // otherwise this start's intent, including any "newtoken" extra, is not used.
            connectThread = new ConnectThread(this);
            connectThread.intent = intent;
            connectThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand may then get a null intent, which the token lookups allow for.
        return START_STICKY;
    }
}
