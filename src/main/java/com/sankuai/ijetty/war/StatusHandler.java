/*
 * Receives status messages on the Looper the Handler is bound to and forwards them as broadcasts
 * through the application held in IJettyApplication.application. STARTED sends START_ACTION and
 * STOPPED sends STOP_ACTION; any other value is only logged.
 */
package com.sankuai.ijetty.war;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.util.L;

/**
 * 接收 IJettyService 发来的 Jetty 状态（"state"），启动成功、停止成功时发出广播
 */
public class StatusHandler extends Handler {
    private static final int STARTED = 0;
    private static final int STOPPED = 2;

    @Override
    public void handleMessage(Message msg) {
        // A message without a "state" entry reads as 0 and so is treated as STARTED.
        int state = msg.getData().getInt("state");
        L.i("Jetty state: " + state);
        if (state == STARTED) {
            IJettyApplication.application.sendBroadcast(new Intent(DeployManager.START_ACTION));
        } else if (state == STOPPED) {
            IJettyApplication.application.sendBroadcast(new Intent(DeployManager.STOP_ACTION));
        }
    }
}
