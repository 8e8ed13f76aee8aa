/*
 * Checks DeployManager.updateJetty, which lays out the Jetty home under
 * IJettyApplication.JETTY_DIR. setUp deletes the home and runs updateJetty, so each test starts
 * from a freshly set up home. One test shows that etc files are rewritten only when the stored
 * version.code differs. The other shows that the default war is installed only when its contexts
 * record is missing.
 */
package com.sankuai.ijetty.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sankuai.ijetty.IJettyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeployManagerTest {
    private final File home = IJettyApplication.JETTY_DIR;
    private final File webdefault = new File(home, "etc/webdefault.xml");
    private final File war = new File(home, "webapps/localServer.war");
    private final File record = new File(home, "contexts/localServer");

    @Before
    public void setUp() {
        Installer.delete(home);
        DeployManager.updateJetty();
    }

    @Test
    public void homeIsSetUpAgainOnlyWhenVersionCodeDiffers() throws Exception {
        Files.write(webdefault.toPath(), "edited".getBytes());
        DeployManager.updateJetty();
        // Same version code, so the edited webdefault.xml is left alone.
        assertEquals("edited", new String(Files.readAllBytes(webdefault.toPath())));

        // Rewrites version.code as an object-stream int, the form this test relies on, so the
        // stored code no longer matches and the etc files are laid out again.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(home, "version.code")))) {
            out.writeInt(1);
        }
        DeployManager.updateJetty();
        assertTrue(new String(Files.readAllBytes(webdefault.toPath())).contains("DefaultServlet"));
    }

    @Test
    public void defaultWarIsInstalledOnlyWhenContextsIsEmpty() {
        assertTrue(war.exists() && record.exists());
        war.delete();
        DeployManager.updateJetty();
        // Deleting only the war does not bring it back while contexts/localServer still exists.
        assertFalse(war.exists());

        record.delete();
        DeployManager.updateJetty();
        // With the record gone, both the war and the record are restored.
        assertTrue(war.exists() && record.exists());
    }
}
