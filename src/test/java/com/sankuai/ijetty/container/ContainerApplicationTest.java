/*
 * Checks that the Application Robolectric builds from the manifest is ContainerApplication. Its
 * startup must register log4j's Console appender, route Jetty's Log to AndroidLog, create the
 * deploy and status handlers, and copy the BuildConfig version code and name into BaseConfig.
 */
package com.sankuai.ijetty.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sankuai.ijetty.IJettyApplication;
import com.sankuai.ijetty.container.base.BaseConfig;
import com.sankuai.ijetty.util.AndroidLog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.eclipse.jetty.util.log.Log;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContainerApplicationTest {

    @Test
    public void appStartConfiguresLoggingHandlersAndBaseConfig() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ContainerApplication);
        assertTrue(((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppenders()
                .containsKey("Console"));
        assertTrue(Log.getLog() instanceof AndroidLog);
        assertNotNull(IJettyApplication.deployHandler());
        assertNotNull(IJettyApplication.statusHandler());
        // BaseConfig holds static fields that are filled only by application startup, so they must
        // equal BuildConfig here.
        assertEquals(BuildConfig.VERSION_CODE, BaseConfig.versionCode);
        assertEquals(BuildConfig.VERSION_NAME, BaseConfig.versionName);
    }
}
