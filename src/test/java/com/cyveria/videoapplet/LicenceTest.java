package com.cyveria.videoapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BrowserHost;

/** Job 18 (the licence check), 16 (localization) and the page's parameters. */
public class LicenceTest {

    @BeforeClass
    public static void installModule() throws Exception {
        // with the module in place, the status line keeps what init() told
        Pages.open(Pages.page());
        Pages.leave();
    }

    @After
    public void leavePage() {
        Pages.leave();
    }

    @Test
    public void anUnreachableKeyLeavesTheAppletUnlicensed() throws Exception {
        CyveriaVideoApplet applet = Pages.open(Pages.page());
        assertTrue(AppletConfig.connectionFailed);
        assertFalse(AppletConfig.serverHostValid);
        assertTrue(AppletConfig.demoMode);
        assertEquals(AppletConfig.keyFileServerError, Pages.status(applet));
    }

    @Test
    public void aKeyThatDoesNotDecodeLeavesTheAppletUnlicensed() throws Exception {
        CyveriaVideoApplet applet = Pages.open(Pages.page("keyFile", Pages.SITE + "help.html"));
        assertFalse(AppletConfig.connectionFailed);
        assertTrue(AppletConfig.registrationExpired);
        assertFalse(AppletConfig.serverHostValid);
        assertTrue(AppletConfig.demoMode);
        assertEquals(AppletConfig.licenseExpiredError, Pages.status(applet));
    }

    @Test
    public void parametersReachTheirSettings() throws Exception {
        Pages.open(Pages.page("compact", "true", "frame", "small", "maxRecordSeconds", "30", "uploadMode", "s3",
                "s3Bucket", "clips", "s3AccessKey", "ak", "s3SecretKey", "sk", "s3UserFolder", "u/7",
                "streamFolder", "raw", "photoQuality", "0.5", "copyOnUpload", "false", "help", "false",
                "hideCameraError", "true", "allowSetPath", "false", "overlayImage", "", "uploadUrl", Pages.SITE + "up"));
        assertTrue(AppletConfig.compactInterface);
        assertTrue(AppletConfig.smallFrame);
        assertFalse(AppletConfig.largeFrame);
        assertEquals(30, AppletConfig.maxRecordSeconds);
        assertTrue(AppletConfig.debugOutput);
        assertFalse(AppletConfig.audioEnabled);
        assertEquals("clips", S3VideoUploader.endpoint);
        assertEquals("ak", S3VideoUploader.accessKey);
        assertEquals("sk", S3VideoUploader.secretKey);
        assertEquals("u/7", AppletConfig.userServerFolder);
        assertEquals("raw", AppletConfig.pendingServerFolder);
        assertEquals(0.5f, AppletConfig.photoQuality, 0);
        assertFalse(AppletConfig.copyEnabled);
        assertFalse(AppletConfig.helpEnabled);
        assertTrue(AppletConfig.hideCameraError);
        assertEquals(Pages.SITE + "up", AppletConfig.serverScriptUrl);
        assertTrue(AppletConfig.serverScriptValid);
        assertEquals(Pages.SITE + "jvideoMac_x86.tar", AppletConfig.archiveUrl);
        assertEquals("jvideoMac_x86.tar.sha1", AppletConfig.archiveHashFile);

        Pages.leave();
        Pages.open(Pages.page("uploadUrl", null));
        assertTrue(AppletConfig.serverScriptMissing);
        assertFalse(AppletConfig.serverScriptValid);
        assertNull(AppletConfig.pendingServerFolder);
        assertFalse(AppletConfig.compactInterface);
    }

    @Test
    public void aLocalizationFileChangesTheMessagesOnly() throws Exception {
        Files.writeString(Pages.SITE_DIR.resolve("test-localization.xml"), "<messages>"
                + "<message name=\"readyMessage\">Bereit</message><message name=\"helpLabel\">Hilfe</message>"
                + "<message name=\"serverScriptUrl\">http://elsewhere.example/</message></messages>");
        CyveriaVideoApplet applet = Pages.open(Pages.page("localization", Pages.SITE + "test-localization.xml"));
        assertTrue(Pages.told("setStatus('6','Bereit')"));
        assertEquals("Hilfe", applet.downloadHelpItem.getText());
        assertEquals(Pages.SITE + "upload", AppletConfig.serverScriptUrl);
    }
}
