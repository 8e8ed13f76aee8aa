/*
 * Handles a launch whose URI carries a "command" and/or "war_url" query parameter to control the
 * iJetty service. Depending on those values it starts or restarts the service, clears its home, or
 * downloads a war and then starts the service. If the service is already running and either
 * parameter is present, it first stops the service and hands the work to LocalBroadcast.
 * LocalBroadcast holds the same URL and command and acts once the stop broadcast arrives. The
 * activity finishes itself once the chosen work is done or has failed.
 */
package com.sankuai.ijetty.container;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sankuai.ijetty.IJettyService;
import com.sankuai.ijetty.util.Util;
import com.sankuai.ijetty.war.DeployManager;
import com.sankuai.ijetty.war.Downloader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MainActivity extends Activity {

    public static final String COMMAND = "command";
    public static final String WAR_URL = "war_url";

    /**
     * Command codes are compared as strings against the "command" query value.
     */
    public static final String CLEAR_HOME="10";
    public static final String RESTART="11";
    public static final String START="12";
    public static final String STOP="13";

    private final Logger logger = LogManager.getLogger(MainActivity.class);

    private BroadcastReceiver mBroadcastReceiver;

    @Override
    final protected void onCreate (final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Util.makeSmallWindow(getWindow());
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A launch without data has nothing to act on, so the activity closes at once.
        if (uri == null) {
            finish();
            return;
        }

        logger.info("handleUri: {} ", uri.toString());

        String downloadUrl = uri.getQueryParameter(WAR_URL);

        String command = uri.getQueryParameter(COMMAND);
        logger.debug("downloadUrl : " + downloadUrl);
        logger.debug("command :" + command);
        // The receiver is registered before any stop is requested, so the stop broadcast cannot
        // arrive before it is listening; it captures this launch's URL and command.
        registerReceiver(new LocalBroadcast(downloadUrl, command));

        //服务已在运行且带有参数时先停止，收到停止广播后由 LocalBroadcast 继续处理
        if(Util.isServiceRunning(this, IJettyService.class.getCanonicalName())
                && !(TextUtils.isEmpty(downloadUrl) && TextUtils.isEmpty(command))){
            // After asking for a stop the activity stays open and returns; the rest happens in
            // LocalBroadcast. For example, if the service is running and the command is "11", it
            // is stopped here and started again when the stop broadcast arrives.
            DeployManager.stopJettyService(this);
            logger.debug("iJetty stop");
            return;
        }

        // Reached only when the service is not running or no parameter was given. These checks do
        // not exclude each other, so command "12" together with a war_url both starts the service
        // and begins the download.
        if (Util.equals(command,START) || Util.equals(command, RESTART)) {
            DeployManager.startJettyService(this);
            logger.debug("iJetty start called");
            finish();
        }

        if (Util.equals(command, CLEAR_HOME)) {
            DeployManager.resetHomeInBackground();
            logger.debug("iJetty clear home called");
            finish();
        }

        // The download runs whatever the command; on success the service is started and the
        // activity closes, and on error it just closes.
        if (!TextUtils.isEmpty(downloadUrl)) {
            Downloader.startDownload(downloadUrl, new Downloader.InstalledCallbacks() {
                @Override
                public void onFinish() {
                    DeployManager.startJettyService(MainActivity.this);
                    finish();
                }
                @Override
                public void onError() {
                    finish();
                }
            });
        }

    }

    /**
     * The single receiver is kept in the field so onDestroy can unregister it; the filter accepts
     * both start and stop actions, though onReceive acts only on stop.
     */
    private void registerReceiver(BroadcastReceiver broadcast) {
        mBroadcastReceiver = broadcast;
        IntentFilter filter=new IntentFilter();
        filter.addAction("org.mortbay.ijetty.start");
        filter.addAction("org.mortbay.ijetty.stop");
        filter.addCategory("default");
        this.registerReceiver(broadcast, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // handleIntent registers only after finding a URI, so for a launch without data the field
        // is still null and unregistering is skipped.
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
    }

    public class LocalBroadcast extends BroadcastReceiver {

        private final String downloadUrl;
        private final  String command;

        public LocalBroadcast(String url, String command) {
            this.downloadUrl = url;
            this.command = command;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Start broadcasts are ignored; the deferred work runs only once the service has
            // reported it stopped.
            if (!"org.mortbay.ijetty.stop".equalsIgnoreCase(action)) {
                return;
            }
            // Precedence: clear home, then start or restart, then a plain stop or a missing URL
            // (just finish), then download. For example, command "13" with a war_url finishes
            // without downloading.
            if (Util.equals(command, CLEAR_HOME)){
                DeployManager.resetHomeInBackground();
                logger.debug("iJetty clean home called");
                finish();
                return;
            }
            if(Util.equals(command,RESTART) || Util.equals(command, START)){
                DeployManager.startJettyService(MainActivity.this);
                logger.debug("iJetty restart");
                finish();
                return;
            }
            if (Util.equals(command, STOP) || TextUtils.isEmpty(downloadUrl)) {
                logger.debug("iJetty stop called");
                finish();
                return;
            }

            Downloader.startDownload(downloadUrl, new Downloader.InstalledCallbacks() {
                @Override
                public void onFinish() {
                    DeployManager.startJettyService(MainActivity.this);
                    finish();
                }
                @Override
                public void onError() {
                    finish();
                }
            });
        }
    }
}
