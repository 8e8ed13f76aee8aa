/*
 * Installs a war by copying it into the webapps folder under JETTY_DIR with its base name, then
 * writing a record file of the same name in the contexts folder that holds the copy's absolute
 * path as UTF-8. clean deletes both entries for that name, so a reinstall starts from nothing.
 * Both methods derive the name from the war's file name with one trailing ".war" removed.
 */
package com.sankuai.ijetty.war;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.util.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jetty.util.IO;

/**
 * 安装 war：放到 webapps 目录由 WebAppProvider 发布，并在 contexts 目录记录安装
 */
public class Installer {
    private static final String WAR = ".war";

    /**
     * 递归删除文件或目录
     */
    public static void delete(File file) {
        IO.delete(file);
    }

    /**
     * 删除该 war 上次安装留下的文件，以便重新安装
     */
    public static void clean(File warFile) {
        String name = getWebAppName(warFile);
        delete(new File(webappsDir(), name + WAR));
        delete(new File(contextsDir(), name));
        L.i("Cleaned " + name);
    }

    /**
     * 把 war 复制到 webapps/NAME.war，并写入记录 contexts/NAME
     */
    public static void install(File warFile) throws IOException {
        String name = getWebAppName(warFile);
        File installed = new File(webappsDir(), name + WAR);
        webappsDir().mkdirs();
        // The copy comes before the record, so a failed copy throws and no record is written for
        // it.
        IO.copy(warFile, installed);
        contextsDir().mkdirs();
        FileOutputStream record = new FileOutputStream(new File(contextsDir(), name));
        try {
            record.write(installed.getAbsolutePath().getBytes("UTF-8"));
        } finally {
            record.close();
        }
        L.i("Installed " + installed);
    }

    private static String getWebAppName(File warFile) {
        String name = warFile.getName();
        // Example: app.war gives app, app.war.war gives app.war, a file named app stays app; the
        // check is case-sensitive, so APP.WAR keeps its suffix.
        return name.endsWith(WAR) ? name.substring(0, name.length() - WAR.length()) : name;
    }

    private static File webappsDir() {
        return new File(IJettyApplication.JETTY_DIR, DeployManager.WEB_APP_DIR);
    }

    private static File contextsDir() {
        return new File(IJettyApplication.JETTY_DIR, DeployManager.CONTEXTS_DIR);
    }
}
