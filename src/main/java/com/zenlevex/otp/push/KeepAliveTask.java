/*
 * Builds a "keepalive" message with the encoded device id and the current time in seconds, frames
 * it with PacketEncoder and writes it to the service's shared output stream. PushService schedules
 * it on a Timer every 60 seconds once a connection is up; a failed write stops the service.
 */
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
        Map<String, String> params = null;
        String devId = null;
        long timestamp = System.currentTimeMillis() / 1000;
        devId = ActivityHelper
                .getDeviceId(App.getInstance().getApplicationContext());
        // The encoder takes the same timestamp that is sent, and a null result just leaves the
        // deviceid key out.
        String enDevId = DeviceIdEncoder.encode(devId, timestamp);
        params = new HashMap<String, String>();
        if (enDevId != null)
            params.put("deviceid", enDevId);
        params.put("timestamp", Long.toString(timestamp));
        params.put("procode", "keepalive");

        String json = MessageCodec.encode(params);
        byte[] sendByte = new byte[json.length() + 6];
        PacketEncoder.encodePacket(json, sendByte);


        try {
            service.outputStream.write(sendByte);
            service.outputStream.flush();
        } catch (IOException e) {

            service.stopSelf();
        }

    }
}
