/*
 * Prepares the on-device Jetty home and starts or stops IJettyService. updateJetty is the entry
 * point. isUpdateNeeded compares the app's versionCode with the one stored in version.code and
 * checks for a .update marker; if an update is needed, setUpJettyHome rebuilds the directories,
 * copies the bundled files and records the version so the next check passes. When the contexts
 * directory is empty, the bundled server resource is copied out and installed as the default
 * webapp. resetHome deletes the home first so that this whole path runs again.
 */
package com.sankuai.ijetty.war;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.IJettyService;
import com.sankuai.ijetty.R;
import com.sankuai.ijetty.util.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpGenerator;
import org.eclipse.jetty.util.IO;

/**
 * 用于发布操作
 */
public class DeployManager {

    public static final String JETTY = "jetty";
    public static final String START_ACTION = "org.mortbay.ijetty.start";
    public static final String STOP_ACTION = "org.mortbay.ijetty.stop";
    public static final String ETC_DIR = "etc";
    public static final String CONTEXTS_DIR = "contexts";
    public static final String TMP_DIR = "tmp";
    public static final String WEB_APP_DIR = "webapps";
    /**
     * These are the extra keys and defaults placed in the start Intent; the port is sent as a
     * String and the flags as booleans.
     */
    private static final String CONSOLE_PWD = "org.mortbay.ijetty.console";
    private static final String CONSOLE_PWD_DEFAULT = "admin";
    private static final String SSL = "org.mortbay.ijetty.ssl";
    private static final boolean SSL_DEFAULT = false;
    private static final String NIO = "org.mortbay.ijetty.nio";
    private static final boolean NIO_DEFAULT = true;
    private static final String PORT = "org.mortbay.ijetty.port";
    private static final String PORT_DEFAULT = "8080";
    /**
     * WorkingDir,存放一些运行时信息
     */
    private static final String WORK_DIR = "work";

    public static void setUpJettyHome() {
        // Computed before anything is written, because this method itself rewrites version.code
        // and removes the .update marker.
        boolean update = isUpdateNeeded();

        File jettyHome = IJettyApplication.JETTY_DIR;
        if (!jettyHome.exists()) {
            boolean made = jettyHome.mkdirs();
            L.i("Made " + IJettyApplication.JETTY_DIR + ": " + made);

        }
        File work = new File(jettyHome, WORK_DIR);
        // The work directory is removed on every setup, so its contents never survive one.
        if (work.exists()) {
            Installer.delete(work);
            L.i("removed work dir");
        }
        File tmp = new File(jettyHome, TMP_DIR);
        if (!tmp.exists()) {
            boolean made = tmp.mkdirs();
            L.i("Made " + tmp + ": " + made);
        } else {
            L.i(tmp + " exists");
        }
        File webapps = new File(jettyHome, WEB_APP_DIR);
        if (!webapps.exists()) {
            boolean made = webapps.mkdirs();
            L.i("Made " + webapps + ": " + made);
        } else {
            L.i(webapps + " exists");
        }
        // Directories named webapps_ followed by exactly nine digits are deleted. For example,
        // webapps_123456789 goes, while webapps_12345 and webapps stay.
        Pattern webappSession = Pattern.compile("^webapps_(\\d{9})$");
        for (File webappSessionDir : jettyHome.listFiles()) {
            if (webappSession.matcher(webappSessionDir.getName()).matches()) {
                Installer.delete(webappSessionDir);
            }
        }

        File etc = new File(jettyHome, ETC_DIR);
        if (!etc.exists()) {
            boolean made = etc.mkdirs();
            L.i("Made " + etc + ": " + made);
        } else {
            L.i(etc + " exists");
        }
        File webdefaultXml = new File(etc, "webdefault.xml");
        // An existing file is overwritten only when an update is needed, while a missing one is
        // always restored from the raw resource. A failed copy is logged and setup carries on with
        // the next file.
        if (!webdefaultXml.exists() || update) {
            try (InputStream in = getResources().openRawResource(R.raw.webdefault);
                 OutputStream out = new FileOutputStream(webdefaultXml)) {
                IO.copy(in, out);
                L.i("Loaded webdefault.xml");
            } catch (Exception e) {
                L.e("Error loading webdefault.xml", e);
            }
        }

        File realmProperties = new File(etc, "realm.properties");
        if (!realmProperties.exists() || update) {
            try (InputStream in = getResources().openRawResource(R.raw.realm_properties);
                 OutputStream out = new FileOutputStream(realmProperties)) {
                IO.copy(in, out);
                L.i("Loaded realm.properties");
            } catch (Exception e) {
                L.e("Error loading realm.properties", e);
            }
        }

        File keystore = new File(etc, "keystore");
        if (!keystore.exists() || update) {
            try (InputStream in = getResources().openRawResource(R.raw.keystore);
                 OutputStream out = new FileOutputStream(keystore)) {
                IO.copy(in, out);
                L.i("Loaded keystore");
            } catch (Exception e) {
                L.e("Error loading keystore", e);
            }
        }

        File contexts = new File(jettyHome, CONTEXTS_DIR);
        if (!contexts.exists()) {
            boolean made = contexts.mkdirs();
            L.i("Made " + contexts + ": " + made);

        } else {
            // Contexts are wiped and recreated on every setup, which leaves the directory empty.
            // The following noDefaultWar check in updateJetty then installs the default webapp.
            Installer.delete(contexts);
            contexts.mkdirs();
            L.i(contexts + " exists");
        }

        try {
            // Recording the current versionCode is what makes the next isUpdateNeeded return
            // false. If PackageInfo cannot be read, nothing is stored and the next check asks for
            // an update again.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo != null) {
                setStoredJettyVersion(packageInfo.versionCode);
            }
        } catch (Exception e) {
            L.w("Unable to get PackageInfo for i-jetty");
        }
        //Remove the forced update marker once the home has been set up
        File forceUpdate = new File(IJettyApplication.JETTY_DIR, ".update");
        if (forceUpdate.exists()) {
            forceUpdate.delete();
        }
    }

    private static String getPackageName() {
        return IJettyApplication.application.getPackageName();

    }

    private static PackageManager getPackageManager() {
        return IJettyApplication.application.getPackageManager();

    }

    private static Resources getResources() {
        return IJettyApplication.application.getResources();
    }

    /**
     * Returns false only when version.code holds the installed versionCode and no .update marker
     * exists. A missing or unreadable version file, a changed version, the marker or any exception
     * all yield true. For example, stored 5 with installed 6 gives true, and stored 6 with
     * installed 6 and no marker gives false.
     */
    private static boolean isUpdateNeeded() {
        int storedVersion = getStoredJettyVersion();
        if (storedVersion <= 0)
            return true;
        //check if the current version of the application is different
        //than the one stored in the version.code file
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo == null)
                return true;
            if (packageInfo.versionCode != storedVersion)
                return true;
            final File isToUpdate = new File(IJettyApplication.JETTY_DIR, ".update");
            if (!isToUpdate.exists())
                return false;
            L.i("Always Update tag found " + isToUpdate);
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Returns -1 when the home or the file is missing or reading fails, which isUpdateNeeded
     * treats as needing an update.
     */
    private static int getStoredJettyVersion() {
        File jettyHome = IJettyApplication.JETTY_DIR;
        if (!jettyHome.exists())
            return -1;

        File version = new File(jettyHome, "version.code");
        if (!version.exists()) {
            return -1;
        }

        int storedVersion = -1;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(version));
            storedVersion = in.readInt();
        } catch (Exception e) {
            L.e("Problem reading version.code", e);
            return -1;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                    L.d("Error closing version.code input stream", e);
                }
        }

        return storedVersion;
    }

    private static void setStoredJettyVersion(int versionCode) {
        File jettyHome = IJettyApplication.JETTY_DIR;
        // Does nothing when the home is missing, so it must run after the home directory exists.
        if (!jettyHome.exists())
            return;

        File version = new File(jettyHome, "version.code");
        ObjectOutputStream out = null;

        try {

            out = new ObjectOutputStream(new FileOutputStream(version));
            out.writeInt(versionCode);
            out.flush();
        } catch (Exception e) {
            L.e("Problem writing jetty version", e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                    L.d("Error closing version.code output stream", e);
                }
        }
    }

    /**
     * Starts the IJettyService by sending an Intent. The values needed (e.g.
     * port number) to start the service are the built-in defaults.
     */
    public static void startJettyService(Context context) {

        Intent i = new Intent(context, IJettyService.class);
        i.putExtra(PORT, PORT_DEFAULT);
        i.putExtra(NIO, NIO_DEFAULT);
        i.putExtra(SSL, SSL_DEFAULT);
        i.putExtra(CONSOLE_PWD, CONSOLE_PWD_DEFAULT);
        context.startService(i);
    }


    /**
     * Resets the Jetty Home. It works by removing the Jetty Home directory
     * completely and by setting it up again. ATTENTION: Operation can
     * take a long time.
     */
    public static void resetHome() {
        // If the home is absent, nothing happens, not even setup. Once the home is deleted,
        // getStoredJettyVersion returns -1, so updateJetty rebuilds everything and reinstalls the
        // default webapp, all on the calling thread.
        if (IJettyApplication.JETTY_DIR.exists()) {
            Installer.delete(IJettyApplication.JETTY_DIR);
            updateJetty();
        }
    }



    /**
     * Resets the Jetty Home. It works by removing the Jetty Home directory
     * completely and by setting it up again. ATTENTION: Operation can
     * take a long time and thus will spawn a new worker thread.
     */
    public static void resetHomeInBackground() {

        Thread resetThread = new Thread() {
            @Override
            public void run() {
                resetHome();
            }
        };
        resetThread.start();
    }

    /**
     * Update (actually resets) the jetty directory containing all required
     * sub-directories and files.
     */
    public static void updateJetty() {
        // The default webapp check runs even when no update was needed, so an empty contexts
        // directory is refilled on every call.
        if (isUpdateNeeded()) {
            setUpJettyHome();
        }

        if (noDefaultWar()) {
            setUpDefaultWar();
        }
    }

    private static boolean noDefaultWar() {
        File contextsDir = new File(IJettyApplication.JETTY_DIR, "contexts");
        // listFiles returns null when the directory does not exist, and that counts as having no
        // default webapp.
        File[] files = contextsDir.listFiles();
        if(files == null || files.length == 0) {
            return true;
        }
        List<File> contexts = Arrays.asList(files);
        L.d("contextsDir exists: " + contextsDir.exists());
        L.d("contextsDir child: " + contexts);

        return !contextsDir.exists() || contexts.isEmpty();
    }

    /**
     * Update (actually resets) the jetty directory containing all required
     * sub-directories and files in background.
     */
    public static void updateJettyInBackground() {
        Thread updateThread = new Thread() {
            @Override
            public void run() {
                updateJetty();
            }
        };
        updateThread.start();
    }

    private static void setUpDefaultWar() {
        L.d("use default war");

        String filename = "localServer";

        File tmpDir = new File(IJettyApplication.JETTY_DIR + "/" + TMP_DIR);

        if (!tmpDir.exists())
            tmpDir.mkdirs();

        // The resource goes to tmp/localServer. An existing file is passed to Installer.clean
        // before the new content is copied in, and a failure in any step is logged and skips the
        // remaining steps.
        File file = new File(tmpDir, filename);

        try {
            if (!file.createNewFile()) {
                // File already exists.
                Installer.clean(file);
            }
            copyToFile(file);
            Installer.install(file);
        } catch (Exception e) {
            L.e("Error creating file " + filename, e);
        }
    }

    /**
     * Copies the bundled server resource in 1024-byte chunks until read reports no more bytes.
     * Both streams are closed in separate try blocks, so a failed close of one still closes the
     * other.
     */
    private static void copyToFile(File file) throws Exception {
        InputStream inputStream = getResources().openRawResource(R.raw.server);
        FileOutputStream out = new FileOutputStream(file);
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) > 0)
                out.write(buf, 0, len);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the server version string and system properties, which affect only Jetty code that
     * reads them after this call. They select AndroidLog as Jetty's logger by class name, turn off
     * XML validation, point jetty.home at the app's Jetty directory and turn off the IPv6 address
     * preference.
     */
    public static void initProperties() {
        HttpGenerator.setServerVersion("i-jetty 1");
        System.setProperty("org.eclipse.jetty.xml.XmlParser.Validating", "false");
        System.setProperty("org.eclipse.jetty.util.log.class", "com.sankuai.ijetty.util.AndroidLog");
        System.setProperty("jetty.home", IJettyApplication.JETTY_DIR.getAbsolutePath());
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /**
     * Stops the IJettyService by sending an Intent.
     */
    public static void stopJettyService(Context context) {
        Intent i = new Intent(context, IJettyService.class);
        context.stopService(i);
    }
}
