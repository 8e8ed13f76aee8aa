/*
 * Builds, starts and stops one embedded Jetty server for an Android app, kept in a process-wide
 * singleton whose ServerConfiguration is read once from the first Context passed to getInstance.
 * startJetty creates the Server lazily and runs configure, which adds connectors, then the handler
 * chain, then the webapp deployer, then the login realm, before starting it. After start it
 * reflectively stops the runtime's finalizer watchdog daemon. stopJetty stops and destroys the
 * server and clears the field, so the next startJetty builds a fresh instance with the same
 * configuration; the status methods only read that field.
 */
package com.sankuai.ijetty.deployer;

import android.content.Context;
import android.os.Build;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.handler.DefaultHandler;
import com.sankuai.ijetty.log.JettyRequestLog;
import com.sankuai.ijetty.util.L;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ServerManager {
    private static final Logger logger = LogManager.getLogger(ServerManager.class);

    private static final String CONTENT_RESOLVER_ATTRIBUTE = "org.mortbay.ijetty.contentResolver";
    private static final String ANDROID_CONTEXT_ATTRIBUTE = "org.mortbay.ijetty.application";

    private static final int DEBUGGING_PORT = 7983;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ServerManager serverManager;
    private ServerConfiguration mServerConfiguration;


    private ServerManager(Context context) {
        mServerConfiguration = new ServerConfiguration(context);
    }

    /**
     * The Context is only used on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static ServerManager getInstance(Context context) {
        if (null == serverManager) {
            synchronized (ServerManager.class) {
                if (null == serverManager) {
                    serverManager = new ServerManager(context);
                }
            }
        }
        return serverManager;
    }

    /**
     * Classes de configuration des applications web.
     */
    public static final String[] CONFIGURATION_CLASSES =
        new String[] {
            "com.sankuai.ijetty.webapp.AndroidWebInfConfiguration",
            "org.eclipse.jetty.webapp.WebXmlConfiguration",
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
            "org.eclipse.jetty.webapp.TagLibConfiguration",
        };

    /**
     * Null until the first startJetty and again after a successful stopJetty; hasServer and the
     * state queries rely on this.
     */
    private Server server;

    /**
     * The ContextHandlerCollection is shared: configureHandlers puts it in the request chain and
     * configureDeployer hands it to the DeploymentManager, so deployed webapps become reachable
     * through the handlers.
     */
    private void configure(Server server, ServerConfiguration config,
        Context handlerContext) throws Exception {
        ContextHandlerCollection contextHandlerCollection =
            new ContextHandlerCollection();
        configureConnectors(server, config);
        configureHandlers(server, contextHandlerCollection);
        configureDeployer(server, contextHandlerCollection, handlerContext);
        configureRealm(server, config);
    }

    /**
     * Always adds two plain connectors, one on the configured port and one on DEBUGGING_PORT, plus
     * one SSL connector when SSL is enabled, so the server ends up with two or three connectors.
     */
    private void configureConnectors(Server server, ServerConfiguration config) {
        // Configurer le connecteur (utiliser nio sur SDK 19 ou mieux)
        if (config.isUseNIO()&&Build.VERSION.SDK_INT>=19) {
            SelectChannelConnector connector = new SelectChannelConnector();
            // Direct buffers are switched off here and on the debugging connector, so the NIO
            // connectors use heap buffers.
            connector.setUseDirectBuffers(false);
            connector.setPort(config.getPort());
            server.addConnector(connector);

            SelectChannelConnector connectorDebugging =
                new SelectChannelConnector();
            connectorDebugging.setUseDirectBuffers(false);
            connectorDebugging.setPort(DEBUGGING_PORT);
            server.addConnector(connectorDebugging);


        }else {
            SocketConnector connector = new SocketConnector();
            connector.setPort(config.getPort());
            server.addConnector(connector);

            SocketConnector connectorDebugging = new SocketConnector();
            connectorDebugging.setPort(DEBUGGING_PORT);
            server.addConnector(connectorDebugging);
        }

        // Activer le protocole SSL si nécessaire.
        if (config.isUseSSL()) {
            // Key store and trust store are both read as BKS files, with separate passwords for
            // the store, the key manager and the trust store.
            SslContextFactory sslContextFactory = new SslContextFactory();
            sslContextFactory.setKeyStorePath(config.getKeystoreFile());
            sslContextFactory.setTrustStore(config.getTrustStoreFile());
            sslContextFactory.setKeyStorePassword(
                config.getKeystorePassword());
            sslContextFactory.setKeyManagerPassword(
                config.getKeyManagerPassword());
            sslContextFactory.setKeyStoreType("bks");
            sslContextFactory.setTrustStorePassword(
                config.getTrustStorePassword());
            sslContextFactory.setTrustStoreType("bks");

            // The same choice as for the plain connectors: nio only on SDK 19 or later.
            if (config.isUseNIO() && Build.VERSION.SDK_INT >= 19) {
                SslSelectChannelConnector sslConnector =
                    new SslSelectChannelConnector(sslContextFactory);
                sslConnector.setPort(config.getSslPort());
                server.addConnector(sslConnector);
            } else {
                SslSocketConnector sslConnector =
                    new SslSocketConnector(sslContextFactory);
                sslConnector.setPort(config.getSslPort());
                server.addConnector(sslConnector);
            }
        }
    }

    /**
     * Does nothing when server is null; startJetty always passes a freshly created Server.
     */
    private void configureHandlers(Server server,
        ContextHandlerCollection contextHandlerCollection) {
        if (null != server) {
            HandlerCollection handlers = new HandlerCollection();

            /**
             * Les gestionnaires <br/>
             * -ContextHandlerCollection<br/>
             * -DefaultHandler<br/>
             * -RequestLogHandler<br/>
             */
            handlers.setHandlers(new Handler[] {contextHandlerCollection,
                new DefaultHandler(), getRequestLogHandler()});
            // A HandlerCollection passes each request to every handler in array order, so the
            // request log handler placed last sees requests whether or not a context or the
            // DefaultHandler handled them.
            server.setHandler(handlers);
        }
    }

    /**
     * Setup request logging
     */
    private RequestLogHandler getRequestLogHandler() {
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        JettyRequestLog requestLog = new JettyRequestLog();
        // Latency logging is on, so each logged request also records how long it took.
        requestLog.setLogLatency(true);
        requestLogHandler.setRequestLog(requestLog);
        return requestLogHandler;
    }

    /**
     * Sets up the DeploymentManager with an LSWebAppProvider that watches
     * the webapps directory under the jetty directory.
     */
    private void configureDeployer(Server server,
        ContextHandlerCollection contextHandlerCollection,
        Context handlerContext) throws Exception {
        AndroidContextDeployer contextDeployer = new AndroidContextDeployer();

        // le DeploymentManager coordonne diff fournisseurs, et diff contextes
        DeploymentManager deploymentManager = new DeploymentManager();

        /*
         * Only load web apps if the jetty directory exists.
         */
        File jettyRootDirectory = IJettyApplication.JETTY_DIR;
        // If the webapps folder is missing but the jetty directory exists, the manager is still
        // added to the server, but with no provider and no contexts.
        if (jettyRootDirectory.exists()) {
            // dossier webapps
            File webappsDir = new File(jettyRootDirectory, "webapps");
            if (webappsDir.exists()) {
                LSWebAppProvider webAppProvider = new LSWebAppProvider();
                webAppProvider.setMonitoredDirName(
                    IJettyApplication.JETTY_DIR + "/webapps");
                webAppProvider.setDefaultsDescriptor(
                    IJettyApplication.JETTY_DIR + "/etc/webdefault.xml");
                webAppProvider.setConfigurationClasses(CONFIGURATION_CLASSES);

                deploymentManager.addAppProvider(webAppProvider);

                // Deployed webapp contexts are added to the same collection that configureHandlers
                // placed in the request chain.
                deploymentManager.setContexts(contextHandlerCollection);

                // Le content resolver et le contexte Android sont transmis
                // aux applications web comme attributs de contexte.
                deploymentManager.setContextAttribute(CONTENT_RESOLVER_ATTRIBUTE,
                    handlerContext.getContentResolver());
                // handlerContext must be non-null on this path, since getContentResolver is called
                // on it just before.
                deploymentManager.setContextAttribute(
                    ANDROID_CONTEXT_ATTRIBUTE,
                    handlerContext);
            }

            // Ajouter le DeploymentManager au serveur s'il existe
            if (null != server) {
                logger.info("Adding webapp deployer: " + deploymentManager);
                server.addBean(deploymentManager);
            }

        } else {
            L.w("Not loading any webapps - none on SD card.");
        }
    }

    /**
     * configure des information de l'utilisateur
     */
    private void configureRealm(Server server, ServerConfiguration config)
        throws IOException {
        // ne configurer le REALM que s'il existe
        if (new File(IJettyApplication.JETTY_DIR + "/etc/realm.properties")
            .exists()) {
            // The realm is named "Console" and its users are loaded from the same realm.properties
            // file whose existence was just checked.
            HashLoginService login = new HashLoginService("Console",
                IJettyApplication.JETTY_DIR + "/etc/realm.properties");
            // A refresh interval of zero means the properties file is read once and not rescanned
            // for changes.
            login.setRefreshInterval(0);
            // substituer le mot de passe si défini
            if (config.getConsolePassword() != null) {
                // Adds or replaces the "admin" user with the configured console password and the
                // single role "admin", taking precedence over any admin entry in the file.
                login.putUser("admin",
                    Credential.getCredential(config.getConsolePassword()),
                    new String[] {"admin"});
            }
            server.addBean(login);
        }
    }

    /**
     * Synchronized with stopJetty so that creation, start and teardown of the shared server field
     * do not interleave.
     */
    public synchronized void startJetty(final Context handlerContext)
        throws Exception {
        // The existing instance is only reused if a previous stopJetty did not finish; otherwise a
        // new Server is built and configured.
        if (server == null) {
            logger.info("Jetty 服务创建配置");
            server = new Server();
            configure(server, mServerConfiguration, handlerContext);
        }
        logger.info("Jetty 开始启动");
        server.start();
        logger.info("Jetty 启动完成");
        // getLocalPort reports the port each connector actually bound to once start has returned.
        for(Connector connector:server.getConnectors()){
            logger.debug("Real Port:"+connector.getLocalPort());
        }

        // Arrêter le FinalizerWatchdogDaemon par réflexion
        try {
            Class<?> clazzFinalizerWatchdogDaemon = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            final Method methodStop = clazzFinalizerWatchdogDaemon.getSuperclass().getDeclaredMethod("stop");
            methodStop.setAccessible(true);

            Field fieldInstance = clazzFinalizerWatchdogDaemon.getDeclaredField("INSTANCE");

            final Method methodIsRunning = clazzFinalizerWatchdogDaemon.getSuperclass().getDeclaredMethod("isRunning");
            methodIsRunning.setAccessible(true);

            fieldInstance.setAccessible(true);
            final Object objInstance = fieldInstance.get(null);

            // isRunning is queried before and after stop only to log the daemon's state around the
            // call.
            final boolean running = (Boolean) methodIsRunning.invoke(objInstance);
            L.i("begin stop java.lang.Daemons$FinalizerWatchdogDaemon:" + objInstance+" isRunning:"+running);
            methodStop.invoke(objInstance);

            boolean runningAfterStop = (Boolean) methodIsRunning.invoke(objInstance);
            L.i("end stop java.lang.Daemons$FinalizerWatchdogDaemon:" + objInstance + " isRunning:" + runningAfterStop);
        } catch (Throwable e) {
            L.e("stop daemon error", e);
        }


        // Repeats the same reflective lookup and stop call, again logging the running state before
        // and after, with failures likewise only logged.
        try {
            Class<?> clazzFinalizerWatchdogDaemon = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            final Method methodStop = clazzFinalizerWatchdogDaemon.getSuperclass().getDeclaredMethod("stop");
            methodStop.setAccessible(true);

            Field fieldInstance = clazzFinalizerWatchdogDaemon.getDeclaredField("INSTANCE");

            final Method methodIsRunning = clazzFinalizerWatchdogDaemon.getSuperclass().getDeclaredMethod("isRunning");
            methodIsRunning.setAccessible(true);

            fieldInstance.setAccessible(true);
            final Object objInstance = fieldInstance.get(null);

            final boolean running = (Boolean) methodIsRunning.invoke(objInstance);
            L.i("begin stop java.lang.Daemons$FinalizerWatchdogDaemon:" + objInstance+" isRunning:"+running);
            methodStop.invoke(objInstance);

            boolean runningAfterStop = (Boolean) methodIsRunning.invoke(objInstance);
            L.i("end stop java.lang.Daemons$FinalizerWatchdogDaemon:" + objInstance + " isRunning:" + runningAfterStop);
        } catch (Throwable e) {
            L.e("stop daemon error", e);
        }
    }

    /**
     * Requires a prior startJetty; with a null server the stop call throws NullPointerException.
     */
    public synchronized void stopJetty() throws Exception {
        try {
            logger.info("Jetty 开始停止");
            server.stop();
            logger.info("Jetty 停止完成");
            logger.info("Jetty 开始销毁");
            server.destroy();
            logger.info("Jetty 销毁完成");
            // Only reached when stop and destroy both succeed; if either throws, the field keeps
            // the old instance and the exception propagates after the finally block logs.
            server = null;
        } finally {
            logger.info("Finally stopped");
        }
    }

    /**
     * True from the first startJetty until a stopJetty completes without throwing.
     */
    public boolean hasServer() {
        return server != null;
    }

    public boolean isStartingOrStarted() {
        // Combines the Jetty lifecycle flags, so it is false both before the first start and after
        // stopJetty has cleared the field.
        return server != null && (server.isStarting() || server.isStarted());
    }

    public boolean isStopping() {
        return server != null && server.isStopping();
    }
    public boolean isStarting() {
        return server != null && server.isStarting();
    }

}
