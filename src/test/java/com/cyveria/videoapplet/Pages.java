package com.cyveria.videoapplet;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;

import com.sun.net.httpserver.HttpServer;

import netscape.javascript.JSObject;
import standin.BrowserHost;
import standin.S3Server;
import standin.SiteServer;

/**
 * Test helper: the site and S3 stand-ins, and the example page opened in the browser host
 * stand-in. Each test class runs in a JVM of its own, with a home folder of its own.
 */
final class Pages {

    static final String SITE = "http://127.0.0.1:8089/";
    static final Path SITE_DIR = Paths.get(System.getProperty("site.dir", "target/site")).toAbsolutePath();
    static Path s3Dir;
    private static HttpServer site;
    private static BrowserHost current;

    static synchronized void startServers() throws IOException {
        if (site == null) {
            System.setProperty("user.home", Files.createTempDirectory("home").toString());
            site = SiteServer.start(8089, SITE_DIR);
            s3Dir = Files.createTempDirectory("s3");
            S3Server.start(s3Dir, "videos", "standin-access", "standin-secret");
        }
    }

    /** the example page with dialogs suppressed and the given name, value pairs on top */
    static BrowserHost page(String... params) throws IOException {
        startServers();
        BrowserHost host = new BrowserHost(new URL(SITE + "index.html"));
        host.params.put("suppressDialogs", "true");
        for (int i = 0; i < params.length; i += 2) {
            host.params.put(params[i], params[i + 1]);
        }
        return host;
    }

    /** opens the page and waits until the applet has told it "ready" */
    static CyveriaVideoApplet open(BrowserHost host) throws Exception {
        JSObject.calls.clear();
        current = host;
        CyveriaVideoApplet applet = (CyveriaVideoApplet) host.open();
        waitFor("ready", () -> told("setStatus('6',"), 20000);
        return applet;
    }

    /** leaves the page opened last, if it is still open */
    static void leave() {
        if (current != null) {
            current.close();
        }
    }

    static boolean told(String prefix) {
        synchronized (JSObject.calls) {
            return JSObject.calls.stream().anyMatch(call -> call.startsWith(prefix));
        }
    }

    static List<String> calls() {
        synchronized (JSObject.calls) {
            return new ArrayList<>(JSObject.calls);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + "; page calls: " + calls(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** the applet's status line */
    static String status(CyveriaVideoApplet applet) {
        try {
            Field label = CyveriaVideoApplet.class.getDeclaredField("statusLabel");
            label.setAccessible(true);
            return ((JLabel) label.get(applet)).getText();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Path moduleDir() {
        return Paths.get(System.getProperty("user.home"), "Library/Application Support/SampleMediaApp");
    }

    /** records for about the given time through the page's calls and stops */
    static void record(BrowserHost host, CyveriaVideoApplet applet, long millis) throws Exception {
        JSObject.calls.clear();
        host.call("RECORD_VIDEO");
        waitFor("recording", applet::isRec, 5000);
        Thread.sleep(millis);
        host.call("STOP_VIDEO");
        waitFor("stopped", () -> !applet.recordActive && told("setStatus('5',"), 5000);
    }
}
