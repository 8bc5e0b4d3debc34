/*
 * Runs the test page against a data folder under a fresh temporary directory and checks the codec
 * open and close messages the applet prints. The Mac module archive is copied into that folder as
 * jvideoWin2.tar. System.out is copied into log so the printed lines can be searched, and it is
 * restored in the finally block.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import standin.BrowserHost;

/** TestVideoApplet loads the module copy from the data folder, opens the codec and closes it. */
public class TestVideoAppletTest {

    @Test
    public void opensAndClosesTheCodecFromTheModuleCopy() throws Exception {
        Pages.startServers();
        Path tmp = Files.createTempDirectory("tmp");
        // Pointing java.io.tmpdir at the new directory places the data folder CyveriaVideo inside
        // it.
        System.setProperty("java.io.tmpdir", tmp.toString());
        Files.createDirectories(tmp.resolve("CyveriaVideo"));
        Files.copy(Pages.SITE_DIR.resolve("jvideoMac_x86.tar"), tmp.resolve("CyveriaVideo/jvideoWin2.tar"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try {
            BrowserHost host = new BrowserHost(new URL(Pages.SITE + "test.html"));
            host.open();
            assertTrue(log.toString().contains("NewNativeCodec result = 0"));
            host.close();
            assertTrue(log.toString().contains("DeleteNativeCodec true"));
        } finally {
            System.setOut(out);
        }
    }
}
