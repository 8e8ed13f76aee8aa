/*
 * Foreground service that starts and stops the embedded Jetty server on a dedicated
 * "JettyInitHome" handler thread. Construction queues INIT, while onBind and onStartCommand queue
 * START; onDestroy queues STOP when a server exists and then quits the thread.
 * JettyInitHomeHandler runs these requests one at a time, drops ones older than the last handled,
 * retries failed starts, and reports each phase as an integer state to the application's status
 * handler. The service also holds a screen-dim wake lock and binds to the POS alive service,
 * broadcasting login and logout through JettyMsgSender as that binding connects and drops.
 */
package com.sankuai.ijetty;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.widget.RemoteViews;

import com.sankuai.ijetty.deployer.ServerManager;
import com.sankuai.ijetty.util.IJettyToast;
import com.sankuai.ijetty.util.L;
import com.sankuai.ijetty.util.Util;
import com.sankuai.ijetty.war.DeployManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IJettyService extends Service {

    private static final Logger logger = LogManager.getLogger(IJettyService.class);
    /**
     * Start attempts count from 1; a failure retries while the count is at most this value, so one
     * chain makes up to five attempts.
     */
    public static final int MAX_RETRY_TIMES = 4; // 当前重试次数大于此值时不再尝试重启服务
    /**
     * Each wait step sleeps 100 ms, so start or stop waits up to about five seconds for the other
     * operation to finish.
     */
    public static final int WAITING_TIMES = 50; // Jetty正在启动或停止时等待的次数
    /**
     * lastMsgWhen表示上次接受消息处理时间，
     * 当jetty恢复服务时，处理这之前的消息，直接丢弃。 保证启动最后一条消息执行。
     */
    private static long lastMsgWhen;
    private static final int INIT = 0x1; // 初始化消息
    private static final int START = 0x2; // 启动服务
    private static final int STOP = 0x3; // 停止服务

    /**
     * Built when the service object is created, so IJettyApplication.onCreate must already have
     * created the deploy handler; clients bound through onBind talk to that handler.
     */
    private Messenger mMessenger = new Messenger(IJettyApplication.deployHandler());
    /**
     * Non-null only while bound to the POS alive service; onStartCommand uses it to decide whether
     * to bind again.
     */
    private IBinder mService;
    private PowerManager.WakeLock wakeLock;
    private JettyInitHomeHandler mJettyInitHomeHandler;
    private ServerManager mServerManager;

    // Notification ID
    private static final int ALIVE_NOTIFICATION_ID = 0xff00;

    public static final String POS_SERVICE_PACKAGE_NAME = "com.sankuai.cashier.POSAliveService";

    /**
     * Binding also requests a start; the returned binder belongs to the messenger, not to this
     * service.
     */
    @Override
    public synchronized IBinder onBind(Intent intent) {
        logger.info("IJettyService onBind");
        logger.info("IJettyService onBind 发送启动消息");
        mJettyInitHomeHandler.sendEmptyMessage(START);
        return mMessenger.getBinder();
    }

    /**
     * Runs before onCreate, so the handler thread and the INIT message exist before any START from
     * onBind or onStartCommand, and all of them run in queue order on that one thread.
     */
    public IJettyService() {
        HandlerThread thread = new HandlerThread("JettyInitHome");
        thread.start();
        mJettyInitHomeHandler = new JettyInitHomeHandler(thread.getLooper());
        mServerManager = ServerManager.getInstance(IJettyApplication.application);
        mJettyInitHomeHandler.sendEmptyMessage(INIT);
    }

    /**
     * Connect and disconnect set or clear mService and announce the change through JettyMsgSender.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = service;
            JettyMsgSender.sendLogin(IJettyService.this);
            logger.info("POS is Login");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            JettyMsgSender.sendLogout(IJettyService.this);
            logger.info("POS is Logout");
        }
    };

    /**
     * Enters the foreground first, then takes a wake lock with no timeout, which stays held until
     * onDestroy releases it; a failure to get it is only logged.
     */
    @Override
    @SuppressLint("WakelockTimeout")
    public synchronized void onCreate() {
        super.onCreate();
        logger.info("IJettyService onCreate");
        startForegroundCompat();
        try {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (null != pm) {
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "IJetty");
                wakeLock.acquire();
            }
        } catch (Exception e) {
            logger.error("IJettyService onCreate error {} ", L.getStackTrace(e));
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("IJettyService onStartCommand");
        logger.info("IJettyService onStartCommand 发送启动消息");
        mJettyInitHomeHandler.sendEmptyMessage(START);
        // Each start command while unbound tries to bind again.
        if (mService == null) {
            logger.info("mService is null,pingPOSAliveService()");
            pingPOSAliveService();
        } else {
            logger.info("POSAliveService is Alive");
        }
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // reruns the constructor and queues INIT again.
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        stopForeground(true);
        try {
            logger.info("IJettyService onDestroy");
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            // Unbinds only while connected; when the binding never connected, mService stays null
            // and no unbind happens.
            if (mService != null) {
                unbindService(serviceConnection);
            }
            // Without a server there is nothing to stop, so only a toast is shown.
            if (mServerManager != null && mServerManager.hasServer()) {
                logger.info("IJettyService onDestroy 发送停止消息");
                mJettyInitHomeHandler.sendEmptyMessage(STOP);
            } else {
                L.i("Jetty not running");
                IJettyToast.showServiceToast(this, R.string.jetty_not_running);
            }
            // The worker thread ends once the messages already queued, STOP among them, are handled.
            mJettyInitHomeHandler.getLooper().quitSafely();
        } catch (Exception e) {
            logger.error("IJettyService onDestroy {}", L.getStackTrace(e));
        }
    }

    private void pingPOSAliveService() {
        try {
            // The POS service is addressed by an action string, which
            // Util.createExplicitFromImplicitIntent processes before binding; a copy of its result
            // is bound, and failures are only logged.
            Intent serviceIntent = new Intent(POS_SERVICE_PACKAGE_NAME);
            serviceIntent = Util.createExplicitFromImplicitIntent(this, serviceIntent);
            bindService(new Intent(serviceIntent), serviceConnection, Context.BIND_AUTO_CREATE);
            logger.info("bind POSAliveService");
        } catch (Exception e) {
            logger.error("pingPOSAliveService Error {}", L.getStackTrace(e));
        }
    }

    private void startForegroundCompat() {
        // Below API 18 an empty Notification is used; otherwise the notification ID is shared with
        // InnerService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(ALIVE_NOTIFICATION_ID, new Notification());
        } else {
            startForeground(ALIVE_NOTIFICATION_ID, fadeNotification(this));
            startService(new Intent(this, InnerService.class));
        }
    }

    /**
     * Goes foreground under the same ALIVE_NOTIFICATION_ID as IJettyService, then stops itself at
     * once, and its onDestroy calls stopForeground(true) to remove its notification.
     */
    public static class InnerService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(ALIVE_NOTIFICATION_ID, fadeNotification(this));
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }
    }

    /**
     * A bare Notification with only the app icon and a content view from the platform
     * test_list_item layout; no text or channel is set.
     */
    private static Notification fadeNotification(Context context) {
        Notification aliveNotification = new Notification();
        aliveNotification.icon = R.drawable.icon;
        aliveNotification.contentView =
                new RemoteViews(context.getPackageName(), android.R.layout.test_list_item);
        return aliveNotification;
    }


    private class JettyInitHomeHandler extends Handler {
        JettyInitHomeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Synchronized on the class because lastMsgWhen is static and shared by every service
            // instance in the process.
            synchronized (IJettyService.class) {
                L.i("Jetty 处理消息开始----消息类型：" + msg.what + " 处理时间" + msg.getWhen());
                // Strict comparison: with lastMsgWhen at 5000, a message whose when is 4990 is
                // dropped, and one at 5000 still runs.
                if (msg.getWhen() < lastMsgWhen) {
                    L.i("Jetty 废弃过期消息----消息类型：" + msg.what + " 处理时间" + msg.getWhen());
                    return;
                }
                lastMsgWhen = msg.getWhen();
            }
            super.handleMessage(msg);

            if (msg.what == INIT) {
                // Only INIT updates the deployment before starting; START goes straight to start.
                DeployManager.updateJetty();
                // Messages without an Integer obj, such as every sendEmptyMessage, start counting
                // at 1.
                Integer retryCount = msg.obj instanceof Integer ? (Integer) msg.obj : 1;
                start(retryCount);
            } else if (msg.what == START) {
                Integer retryCount = msg.obj instanceof Integer ? (Integer) msg.obj : 1;
                start(retryCount);
            } else if (msg.what == STOP) {
                stop();
            }
        }

        /**
         * 将状态更新到 statusHandler
         */
        void sendMessage(int status) {
            // The status handler receives the state under key "state" in the message bundle; what
            // is left unset.
            Message msg = IJettyApplication.statusHandler().obtainMessage();
            Bundle bundle = new Bundle();//存放数据
            bundle.putInt("state", status);
            msg.setData(bundle);
            IJettyApplication.statusHandler().sendMessage(msg);
        }

        private void start(Integer retryCount) {
            try {
                L.i("Jetty 启动消息处理开始");
                // Sleeps only while the server is stopping; once stopping ends, the remaining
                // iterations pass without delay.
                for (int i = 0; i < WAITING_TIMES; i++) {
                    if (mServerManager.isStopping()) {
                        logger.info("received start command, but server is stopping, wait 100ms");
                        Thread.sleep(100);
                    }
                }
                // After the wait, the start proceeds even if a stop is still under way; only a log
                // line records it.
                if (mServerManager.isStopping()) {
                    logger.info("received start command, but server is stopping");
                }

                // A start request for a server already starting or running does nothing apart from
                // a toast.
                if (mServerManager.isStartingOrStarted()) {
                    IJettyToast.showServiceToast(IJettyService.this, R.string.jetty_already_started);
                    logger.info("IJettyService already starting, do nothing");
                    return;
                }
                sendMessage(4);//正在启动
                mServerManager.startJetty(IJettyService.this);
                sendMessage(0);//启动成功
                L.i("Jetty 启动消息处理完成");
            } catch (Exception e) {
                sendMessage(1);//启动异常
                logger.error("IJettyService Error starting {}", L.getStackTrace(e));
                IJettyToast.showServiceToast(IJettyService.this, R.string.jetty_not_started);
                // Trace: attempt 1 fails and queues STOP, then START with 2; attempts 2 to 4 do
                // the same; attempt 5 fails with 5 > 4, and no further retry is queued.
                if (retryCount <= MAX_RETRY_TIMES) { // 启动出错时重新启动
                    // STOP is queued before START so the failed server is stopped first; both
                    // enter the queue behind anything already waiting.
                    mJettyInitHomeHandler.sendEmptyMessage(STOP); // 先停止
                    mJettyInitHomeHandler.sendMessage(mJettyInitHomeHandler.obtainMessage(START,
                            retryCount + 1)); // 重新启动
                }
            }

        }

        private void stop() {
            try {
                L.i("Jetty 停止消息处理开始");
                // Mirrors start: waits up to WAITING_TIMES steps while a start is in progress,
                // then stops regardless.
                for (int i = 0; i < WAITING_TIMES; i++) {
                    if (mServerManager.isStarting()) {
                        logger.info("received stop command, but server is starting, wait 100ms");
                        Thread.sleep(100);
                    }
                }
                if (mServerManager.isStarting()) {
                    logger.info("received stop command, but server is starting");
                }
                sendMessage(5);//正在停止
                mServerManager.stopJetty();
                sendMessage(2);//停止成功
                L.i("Jetty 停止消息处理完成");
            } catch (Exception e) {
                // A failed stop is reported and shown as a toast but never retried.
                sendMessage(3);//停止异常
                logger.error("IJettyService Error stopping {}", L.getStackTrace(e));
                IJettyToast.showServiceToast(IJettyService.this, R.string.jetty_not_stopped);
            }
        }
    }
}
