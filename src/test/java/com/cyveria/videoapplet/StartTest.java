/*
 * Checks what opening a page sets up and what closing it removes. It also checks how the applet's
 * page callbacks appear among the page calls, and three setting calls the page can make.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import standin.BrowserHost;

/** Start and leaving the page, page callbacks and page setting calls. */
public class StartTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    @Test
    public void startLoadsTheModuleListsTheDevicesAndTellsThePageReady() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        assertTrue(Files.exists(Pages.moduleDir().resolve("jvideoMac_x86.tar")));
        assertTrue(AppletConfig.initialized);
        List<String> cameras = new ArrayList<>();
        for (int i = 0; i < applet.videoDevicesMenu.getItemCount(); i++) {
            cameras.add(applet.videoDevicesMenu.getItem(i).getText());
        }
        // The cameras are expected in this order, with the no-device entry last.
        assertEquals(List.of("Stand-in Camera 2", "Stand-in Camera 1", AppletConfig.noDeviceText), cameras);
        assertEquals("Stand-in Microphone", applet.audioDevicesMenu.getItem(0).getText());
        assertTrue(applet.recordButton.isEnabled());
        assertTrue(applet.optionsMenu.isEnabled());
        // The module's settings file must hold exactly this text after start.
        assertEquals("1!!Stand-in Camera 2", Files.readString(Pages.moduleDir().resolve("jvideo.txt")));
        Pages.waitFor("the path", () -> Pages.told("setPath('" + Pages.moduleDir().resolve("videobuf.mp4")), 3000);

        Pages.record(host, applet, 1200);
        assertTrue(Files.size(Pages.moduleDir().resolve("videobuf.mp4")) > 0);
        host.close();
        // Closing the page deletes the recording and its backup copy and leaves the busy checker
        // idle.
        assertFalse(Files.exists(Pages.moduleDir().resolve("videobuf.mp4")));
        assertFalse(Files.exists(Pages.moduleDir().resolve("videobuf.bak.mp4")));
        assertFalse(BusyChecker.getInstance().isBusy());
    }

    @Test
    public void pageCallbacksReachThePageWithTheirTextEscaped() throws Exception {
        BrowserHost host = Pages.page("compact", "true");
        CyveriaVideoApplet applet = Pages.open(host);
        applet.setJSStatus("it's <b>\"done\"</b>", 100);
        applet.setJSTimer("00:07/01:00");
        applet.setTempPath("C:\\video");
        Pages.waitFor("callbacks", () -> Pages.told("setTimer('00:07/01:00')") && Pages.told("setPath("), 5000);
        Pages.waitFor("status", () -> Pages.told("setStatus('100','it\\'s \\u003cb\\u003e\\\"done\\\"\\u003c/b\\u003e')"), 5000);
        // The single backslash in C:\video reaches the page doubled.
        assertTrue(Pages.told("setPath('C:\\\\video');"));
        host.close();
    }

    @Test
    public void withoutAPageWindowTheCallbacksStayOff() {
        // This JApplet was never registered with the JSObject stub, so getWindow throws
        // JSException and the bridge must leave both callback flags off.
        JsCommandThread bridge = new JsCommandThread(new javax.swing.JApplet());
        assertFalse(AppletConfig.setStatusSupplied);
        assertFalse(AppletConfig.setTimerSupplied);
        bridge.stopRunning();
    }

    @Test
    public void pageSettingCallsReachTheApplet() throws Exception {
        BrowserHost host = Pages.page();
        Pages.open(host);
        host.call("disablePopupWindows false");
        assertFalse(AppletConfig.suppressDialogs);
        assertEquals(CyveriaVideoApplet.GetVersion(), host.call("getDllVer"));
        // The quoted name with its spaces is stored as "name", and the call answers 1.
        assertEquals(1, host.call("SETPARAMETER \" name \" Ann"));
        assertEquals("Ann", AppletConfig.userPostVariables.get("name"));
        host.close();
    }
}
