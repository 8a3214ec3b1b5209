package com.zenlevex.otp.push;

import com.zenlevex.otp.crypto.device.DeviceIdEncoder;
import com.zenlevex.otp.push.codec.MessageCodec;
import com.alnonor.otp.activity.util.ActivityHelper;
import com.alnonor.otp.activity.main.App;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
    final PushService service;

    KeepAliveTask(PushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Map<String, String> dicRes = null;
        String devId = null;
        long timestamp = System.currentTimeMillis() / 1000;
        devId = ActivityHelper
                .getDeviceId(App.getInstance().getApplicationContext());
        String enDevId = DeviceIdEncoder.encode(devId, timestamp);
        dicRes = new HashMap<String, String>();
        if (enDevId != null)
            dicRes.put("deviceid", enDevId);
        dicRes.put("timestamp", Long.toString(timestamp));
        dicRes.put("procode", "keepalive");

        String jsonDevID = MessageCodec.encode(dicRes);
        byte[] sendByte = new byte[jsonDevID.length() + 6];
        PacketEncoder.encodePacket(jsonDevID, sendByte);


        try {
            service.outputStream.write(sendByte);
            service.outputStream.flush();
        } catch (IOException e) {

            service.stopSelf();
        }

    }
}
