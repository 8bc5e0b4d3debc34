/*
 * Checks that quality and device choices reach the settings file jvideo.txt in the module folder
 * and are restored by the next page. It also checks that the no video item hides and brings back
 * the camera canvas, that the overlay image is copied for the module, and that getInt reads six
 * hex digits with or without a leading #.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.Test;

import standin.BrowserHost;

/** Options saved and restored, the overlay image, and the colour parsing of the level meter. */
public class OptionsTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    /**
     * Finds a menu item by its exact text and fails the test when none matches.
     */
    private static JMenuItem item(JMenu menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).getText().equals(text)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * Returns the file's text, or the exception's text when it cannot be read; it only feeds a
     * failure message.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    /** waits until the settings file matches the pattern expected */
    private static void waitForSettings(String expected) throws InterruptedException {
        // String.matches must cover the whole file, so a pattern such as 1!.*!X accepts any audio
        // device between the separators.
        Path settings = Pages.moduleDir().resolve("jvideo.txt");
        // The message reads the file once, when waiting starts, so a timeout shows what was there
        // then; a missing or unreadable file counts as not yet matching.
        Pages.waitFor("settings " + expected + " in place of " + read(settings), () -> {
            try {
                return Files.readString(settings).matches(expected);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void choicesAreSavedAndRestoredAtTheNextStart() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        // High is saved as index 0, normal as 1 and low as 2, and each click should rewrite the
        // file.
        applet.highQualityItem.doClick();
        waitForSettings("0!.*!Stand-in Camera 2");
        applet.normalQualityItem.doClick();
        waitForSettings("1!.*!Stand-in Camera 2");
        item(applet.videoDevicesMenu, "Stand-in Camera 1").doClick();
        waitForSettings("1!.*!Stand-in Camera 1");
        item(applet.audioDevicesMenu, "Stand-in Microphone").doClick();
        waitForSettings("1!Stand-in Microphone!Stand-in Camera 1");
        applet.lowQualityItem.doClick();
        waitForSettings("2!Stand-in Microphone!Stand-in Camera 1");
        host.close();

        // A second page in the same JVM and home folder must read back the file written above.
        host = Pages.page();
        applet = Pages.open(host);
        assertTrue(applet.lowQualityItem.isSelected());
        assertEquals(AppletConfig.highLabel, applet.lowQualityItem.getText());
        assertTrue(item(applet.videoDevicesMenu, "Stand-in Camera 1").isSelected());
        assertEquals("Stand-in Camera 1", AppletConfig.videoDeviceName);
        assertEquals("Stand-in Microphone", AppletConfig.audioDeviceName);
    }

    @Test
    public void theNoVideoItemSwitchesVideoOffAndACameraBackOn() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        // Choosing the no video item sets noVideo and hides the canvas, and its text is saved as
        // the video device name.
        item(applet.videoDevicesMenu, AppletConfig.noDeviceText).doClick();
        Pages.waitFor("no video", () -> AppletConfig.noVideo, 5000);
        assertFalse(applet.videoCanvas.isVisible());
        waitForSettings(".*!" + AppletConfig.noDeviceText);
        // Picking a camera while noVideo is set turns video back on rather than only switching
        // devices.
        item(applet.videoDevicesMenu, "Stand-in Camera 2").doClick();
        Pages.waitFor("video", () -> !AppletConfig.noVideo, 5000);
        assertTrue(applet.videoCanvas.isVisible());
        waitForSettings(".*!Stand-in Camera 2");
    }

    @Test
    public void theOverlayImageIsDownloadedForTheModule() throws Exception {
        // During open, the site's overlay.png must be saved as overlayImage.png in the module
        // folder.
        Pages.open(Pages.page());
        assertArrayEquals(Files.readAllBytes(Pages.SITE_DIR.resolve("overlay.png")),
                Files.readAllBytes(Pages.moduleDir().resolve("overlayImage.png")));
    }

    @Test
    public void levelMeterColoursAreParsedAsHex() {
        // Six hex digits are accepted in either case, with or without a leading #.
        assertEquals(0x4664f0, CyveriaVideoApplet.getInt("4664f0"));
        assertEquals(0x28c814, CyveriaVideoApplet.getInt("#28C814"));
        // A non-hex character and the three digit short form must both throw
        // NumberFormatException.
        for (String bad : new String[] {"12345g", "fff"}) {
            try {
                CyveriaVideoApplet.getInt(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
                // refused
            }
        }
    }
}
