/*
 * Opens the socket to the push server on a background thread and hands it to
 * PushService.runConnection, which blocks until the link ends. Whatever the outcome, the finally
 * block stores any "newtoken" extra of the start intent as a pending token under "needreactivate"
 * and stops the service.
 */
package com.zenlevex.otp.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

class ConnectThread extends Thread {
    final PushService service;
    public Intent intent;

    ConnectThread(PushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // With no saved address (null host or port 0) this returns at once, yet finally still
            // runs, so the token is kept and the service stops.
            if (service.pushIp != null && service.pushPort != 0x0) {
                service.socket = new Socket();
                service.socket.connect(new InetSocketAddress(
                        service.pushIp, service.pushPort), 10000);
            } else {
                return;
            }

            service.runConnection(intent);

        } catch (UnknownHostException e) {
            // 连接失败,在 finally 中保存待激活的token并停止服务
        } catch (IOException e) {//异常,停止服务
        } finally {
            String token = intent == null || intent.getExtras() == null ? null
                    : intent.getExtras().getString("newtoken");

            if (token != null) {
                SharedPreferences prefs = service.getSharedPreferences(
                        "needreactivate", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("needtoken", token);
                editor.commit();
            }

            service.stopSelf();
        }

    }
}
