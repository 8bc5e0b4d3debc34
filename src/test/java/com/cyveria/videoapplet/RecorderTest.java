/*
 * Drives recording through page commands and checks the applet's state flags, timer text, level
 * meter, page status calls and the buffer file videobuf.mp4 in the module folder. The tests cover
 * the stop at maxRecordSeconds, pause and resume, erase, an error reported by the module, and
 * commands sent in a state that refuses them.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

import netscape.javascript.JSObject;
import standin.BrowserHost;

/** Record, pause and resume, stop and erase, and the calls refused by state. */
public class RecorderTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    @Test
    public void recordCountsTheTimeMovesTheMeterAndStopsItselfAtTheMaximum() throws Exception {
        BrowserHost host = Pages.page("maxRecordSeconds", "2");
        CyveriaVideoApplet applet = Pages.open(host);
        JSObject.calls.clear();
        host.call("RECORD_VIDEO");
        Pages.waitFor("recording status", () -> Pages.told("setStatus('2',"), 5000);
        Pages.waitFor("the level meter", () -> applet.levelIndicator.getLevel() > 0, 3000);
        Pages.waitFor("the timer", () -> applet.timeLabel.getText().equals("00:01/00:02"), 3000);
        Pages.waitFor("the automatic stop", () -> !applet.isRec() && Pages.told("setStatus('5',"), 5000);
        assertFalse(applet.recordActive);
        assertTrue(applet.awaitingUpload);
        // unlicensed: Record stays disabled after the first stop
        Pages.waitFor("controls", () -> applet.playButton.isEnabled(), 3000);
        assertFalse(applet.recordButton.isEnabled());
        assertTrue(Files.size(Pages.moduleDir().resolve("videobuf.mp4")) >= 8 + 20 * 1000);
        host.close();
    }

    @Test
    public void pauseHoldsTheRecordingAndResumeGoesOn() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        Path buffer = Pages.moduleDir().resolve("videobuf.mp4");
        JSObject.calls.clear();
        host.call("RECORD_VIDEO");
        Pages.waitFor("recording", applet::isRec, 5000);
        Thread.sleep(600);
        host.call("PAUSE_VIDEO");
        Pages.waitFor("paused status", () -> Pages.told("setStatus('4',"), 5000);
        // GetTimeRecording writes the time into the first element of the array it is given.
        double[] time = new double[1];
        applet.GetTimeRecording(time);
        double paused = time[0];
        long size = Files.size(buffer);
        Thread.sleep(700);
        applet.GetTimeRecording(time);
        // Over 700 ms of pause, neither the reported time nor the buffer file may change.
        assertEquals(paused, time[0], 0.001);
        assertEquals(size, Files.size(buffer));
        JSObject.calls.clear();
        host.call("PAUSE_VIDEO");
        Pages.waitFor("recording again", () -> Pages.told("setStatus('2',"), 5000);
        Thread.sleep(500);
        applet.GetTimeRecording(time);
        // After resuming, the time must grow past the paused value, and the file must be larger
        // once recording stops.
        assertTrue(time[0] > paused);
        host.call("STOP_VIDEO");
        Pages.waitFor("stopped", () -> Pages.told("setStatus('5',"), 5000);
        assertTrue(Files.size(buffer) > size);
        host.close();
    }

    @Test
    public void eraseRemovesTheRecording() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        Pages.record(host, applet, 800);
        Path buffer = Pages.moduleDir().resolve("videobuf.mp4");
        assertTrue(Files.exists(buffer));
        host.call("ERASE_VIDEO");
        Pages.waitFor("erased", () -> !Files.exists(buffer), 3000);
        Pages.waitFor("controls", () -> applet.recordButton.isEnabled(), 3000);
        // Erasing also clears the pending upload, so Upload is off again.
        assertFalse(applet.awaitingUpload);
        assertFalse(applet.uploadButton.isEnabled());
        host.close();
    }

    @Test
    public void aModuleErrorReachesTheApplet() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        // a folder that Record can't delete stands where the recording file goes
        Path inTheWay = Files.createDirectories(Pages.moduleDir().resolve("videobuf.mp4/in-the-way"));
        try {
            host.call("RECORD_VIDEO");
            Pages.waitFor("the module's error", () -> applet.errorCode == 7, 5000);
            assertFalse(applet.isRec());
            assertFalse(Pages.told("setStatus('2',"));
        } finally {
            // The child goes first because Files.delete refuses a directory that is not empty. The
            // finally block clears the way for later tests even when the checks fail.
            Files.delete(inTheWay);
            Files.delete(inTheWay.getParent());
        }
    }

    @Test
    public void callsAreRefusedInTheWrongState() throws Exception {
        BrowserHost host = Pages.page();
        CyveriaVideoApplet applet = Pages.open(host);
        host.call("PLAY_VIDEO");      // nothing recorded yet
        host.call("PAUSE_VIDEO");     // neither recording nor playing
        host.call("ERASE_PHOTO");     // no photo
        // Gives the three refused commands time to act before the flags are checked.
        Thread.sleep(600);
        assertFalse(applet.isPlay());
        assertFalse(applet.isPause());
        // erasing no photo would have ended the page's command thread: Record still runs
        host.call("RECORD_VIDEO");
        Pages.waitFor("recording", applet::isRec, 5000);
        // Sent while recording, so it is refused; 500 ms later the applet must still not be
        // playing.
        host.call("PLAY_VIDEO");      // while recording
        Thread.sleep(500);
        assertFalse(applet.isPlay());
        host.call("STOP_VIDEO");
        Pages.waitFor("stopped", () -> !applet.isRec(), 5000);
        host.close();
    }
}
