/*
 * Opens the page with different parameters and checks the licence flags left in AppletConfig, the
 * status line, whether Upload is enabled after a recording, and that a localization file replaces
 * messages.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BrowserHost;

/** The licence check, localization and the page's parameters. */
public class LicenceTest {

    /**
     * Runs once, before any test of the class.
     */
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
        // The default page's key cannot be fetched, so connectionFailed is set, the server host is
        // not accepted and demo mode stays on.
        assertTrue(AppletConfig.connectionFailed);
        assertFalse(AppletConfig.serverHostValid);
        assertTrue(AppletConfig.demoMode);
        assertEquals(AppletConfig.keyFileServerError, Pages.status(applet));
    }

    @Test
    public void aKeyThatDoesNotDecodeLeavesTheAppletUnlicensed() throws Exception {
        // An HTML page given as the key file can be fetched but does not decode, and the applet
        // reports this as an expired licence.
        CyveriaVideoApplet applet = Pages.open(Pages.page("keyFile", Pages.SITE + "help.html"));
        assertFalse(AppletConfig.connectionFailed);
        assertTrue(AppletConfig.registrationExpired);
        assertFalse(AppletConfig.serverHostValid);
        assertTrue(AppletConfig.demoMode);
        assertEquals(AppletConfig.licenseExpiredError, Pages.status(applet));
    }

    @Test
    public void withoutAnUploadScriptUploadStaysOff() throws Exception {
        // The page maps uploadUrl to null; recording for 800 ms and waiting for Play makes sure
        // the controls have settled before Upload is checked.
        BrowserHost host = Pages.page("uploadUrl", null);
        CyveriaVideoApplet applet = Pages.open(host);
        Pages.record(host, applet, 800);
        Pages.waitFor("controls", () -> applet.playButton.isEnabled(), 3000);
        assertFalse(applet.uploadButton.isEnabled());
    }

    @Test
    public void aLocalizationFileChangesTheMessages() throws Exception {
        // Written into the served site folder; readyMessage and helpLabel name String fields of
        // AppletConfig, so both take the German texts.
        Files.writeString(Pages.SITE_DIR.resolve("test-localization.xml"), "<messages>"
                + "<message name=\"readyMessage\">Bereit</message><message name=\"helpLabel\">Hilfe</message></messages>");
        CyveriaVideoApplet applet = Pages.open(Pages.page("localization", Pages.SITE + "test-localization.xml"));
        // Status code 6 carries the ready message to the page, so the new text must show up in
        // that call.
        assertTrue(Pages.told("setStatus('6','Bereit')"));
        assertEquals("Hilfe", applet.downloadHelpItem.getText());
    }
}
