/*
 * Fixed Jetty startup settings; every getter returns a constant, and the Context argument is never
 * used. The keystore and trust store are one file in the DeployManager.ETC_DIR subdirectory of
 * IJettyApplication.JETTY_DIR, and all three store passwords come from the same constant.
 */
package com.sankuai.ijetty.deployer;

import android.content.Context;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.war.DeployManager;

import java.io.File;

/**
 * Jetty 的启动配置：端口 8080，使用 NIO，不开 SSL，控制台密码 admin
 * （与 DeployManager.startJettyService 发出的值一致）
 */
public class ServerConfiguration {
    private static final String KEYSTORE_PASSWORD = "ijetty";

    /**
     * Built once per instance from the two directory constants; nothing checks that the file
     * exists.
     */
    private final File keystoreFile =
            new File(new File(IJettyApplication.JETTY_DIR, DeployManager.ETC_DIR), "keystore");

    public ServerConfiguration(Context context) {
    }

    public int getPort() {
        return 8080;
    }

    public boolean isUseNIO() {
        return true;
    }

    public boolean isUseSSL() {
        return false;
    }

    /**
     * Returned even though isUseSSL is false, so it only matters once SSL is turned on.
     */
    public int getSslPort() {
        return 8443;
    }

    public String getKeystoreFile() {
        return keystoreFile.getAbsolutePath();
    }

    /**
     * Points to the same file as getKeystoreFile.
     */
    public String getTrustStoreFile() {
        return keystoreFile.getAbsolutePath();
    }

    public String getKeystorePassword() {
        return KEYSTORE_PASSWORD;
    }

    public String getKeyManagerPassword() {
        return KEYSTORE_PASSWORD;
    }

    public String getTrustStorePassword() {
        return KEYSTORE_PASSWORD;
    }

    public String getConsolePassword() {
        return "admin";
    }
}
