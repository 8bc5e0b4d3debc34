/*
 * Checks the Help menu. Whether or not the page names a help page, the help item must make the
 * host show help.html from the module folder as a file URL, with help.html and its image copied
 * byte for byte from the site. The About item must open a dialog whose OK button hides it.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

import standin.BrowserHost;

/** Help ▸ Help from the help page parameter or the code base, and Help ▸ About. */
public class HelpAboutTest {

    /**
     * Closes the page after each test, so the next test starts with an applet of its own.
     */
    @After
    public void leavePage() {
        Pages.leave();
    }

    private static void helpIsShown(BrowserHost host, CyveriaVideoApplet applet) throws Exception {
        applet.downloadHelpItem.doClick();
        // The download does not run on the thread of the click, so the test polls the host's shown
        // list for up to five seconds.
        Pages.waitFor("the help page", () -> !host.shown.isEmpty(), 5000);
        URL help = Pages.moduleDir().resolve("help.html").toUri().toURL();
        assertEquals(help.toString(), host.shown.get(0).toString());
        for (String file : new String[] {"help.html", "videoapplgui.PNG"}) {
            assertArrayEquals(Files.readAllBytes(Pages.SITE_DIR.resolve(file)), Files.readAllBytes(Pages.moduleDir().resolve(file)));
        }
    }

    @Test
    public void helpIsDownloadedFromTheHelpPageParameter() throws Exception {
        BrowserHost host = Pages.page();
        helpIsShown(host, Pages.open(host));
    }

    @Test
    public void helpIsDownloadedFromTheCodeBase() throws Exception {
        BrowserHost host = Pages.page();
        // With helpPage gone, the same help files must come from the applet's code base.
        host.params.remove("helpPage");
        helpIsShown(host, Pages.open(host));
    }

    @Test
    public void aboutShowsTheVendorLinkAndOkClosesIt() throws Exception {
        CyveriaVideoApplet applet = Pages.open(Pages.page());
        applet.helpMenuItem.doClick();
        Pages.waitFor("the About dialog", () -> about() != null, 5000);
        AboutDialog dialog = about();
        assertEquals("www.vendor-site.example", dialog.link.getText());
        assertEquals(AppletConfig.aboutLabel, dialog.getTitle());
        dialog.okButton.doClick();
        assertFalse(dialog.isVisible());
    }

    /**
     * Returns the first visible About dialog among all open windows, or null while none is up.
     */
    private static AboutDialog about() {
        return (AboutDialog) Stream.of(Window.getWindows()).filter(w -> w instanceof AboutDialog && w.isVisible())
                .findFirst().orElse(null);
    }
}
