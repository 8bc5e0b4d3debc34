/*
 * Plays back a short recording and checks the applet's controls, time label, progress bar and page
 * status calls. recordAndPlay opens a page, records for the given time, waits for the QuickTime
 * movie and starts play. Each test then drives play and closes the page, and leavePage runs after
 * every test, passed or failed. The last test turns AppletConfig.quickTimePlayback off after
 * recording, so its play takes the Windows branch.
 */
package com.cyveria.videoapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Test;

import netscape.javascript.JSObject;
import standin.BrowserHost;

/** Playing the recording back, on the QuickTime branch that these machines take, and on the Windows branch. */
public class PlaybackTest {

    @After
    public void leavePage() {
        Pages.leave();
    }

    private BrowserHost host;
    private CyveriaVideoApplet applet;

    private void recordAndPlay(long millis) throws Exception {
        host = Pages.page();
        applet = Pages.open(host);
        Pages.record(host, applet, millis);
        Pages.waitFor("the movie", () -> applet.quickTimePlayer.movie != null, 5000);
        // Dropping the page calls made while opening and recording means the setStatus checks that
        // follow match only calls made by this play.
        JSObject.calls.clear();
        host.call("PLAY_VIDEO");
        Pages.waitFor("playing status", () -> Pages.told("setStatus('3',"), 5000);
    }

    @Test
    public void playsToTheEndWithTheTimeShown() throws Exception {
        recordAndPlay(2300);
        assertTrue(applet.isPlay());
        // About 2.3 s of recording is expected to show 00:02 as the total and 2 as the bar's
        // maximum, so only whole seconds are compared.
        Pages.waitFor("the time", () -> applet.timeLabel.getText().equals("00:01/00:02"), 3000);
        assertTrue(applet.progressBar.isEnabled());
        assertEquals(2, applet.progressBar.getMaximum());
        Pages.waitFor("the end", () -> !applet.isPlay() && Pages.told("setStatus('5',"), 5000);
        Pages.waitFor("controls", () -> applet.playButton.isEnabled(), 3000);
        assertFalse(applet.stopButton.isEnabled());
        assertFalse(applet.pauseButton.isEnabled());
        assertTrue(applet.uploadButton.isEnabled());
        host.close();
    }

    @Test
    public void aClickOnTheProgressBarSeeks() throws Exception {
        recordAndPlay(3200);
        int width = applet.progressBar.getWidth();
        // Two thirds of a 3200 ms recording is about 2133 ms. The lower bound of 1900 leaves room
        // for the recording's exact length and the bar's pixel mapping, and the bar then shows
        // second 2.
        applet.mouseClicked(new MouseEvent(applet.progressBar, MouseEvent.MOUSE_CLICKED, 0, 0, width * 2 / 3, 5, 1, false));
        assertTrue(applet.quickTimePlayer.movie.getTime() >= 1900);
        assertEquals(2, applet.progressBar.getValue());
        host.call("STOP_VIDEO");
        Pages.waitFor("stopped", () -> !applet.isPlay(), 5000);
        host.close();
    }

    @Test
    public void pauseDuringPlayHoldsThePosition() throws Exception {
        recordAndPlay(3200);
        // Lets play move past the start, so the held time checked below is a position reached by
        // playing.
        Thread.sleep(500);
        host.call("PAUSE_VIDEO");
        Pages.waitFor("paused status", () -> Pages.told("setStatus('4',"), 5000);
        int held = applet.quickTimePlayer.movie.getTime();
        Thread.sleep(600);
        assertEquals(held, applet.quickTimePlayer.movie.getTime());
        host.call("PAUSE_VIDEO");
        Pages.waitFor("playing again", () -> !applet.isPause(), 5000);
        Thread.sleep(300);
        // After resuming, 300 ms of play must carry the time past the held position.
        assertTrue(applet.quickTimePlayer.movie.getTime() > held);
        Pages.waitFor("the end", () -> !applet.isPlay(), 6000);
        host.close();
    }

    @Test
    public void theWindowsBranchPlaysThroughTheModule() throws Exception {
        host = Pages.page();
        applet = Pages.open(host);
        Pages.record(host, applet, 2200);
        // This is switched only after recording, so only play takes the other branch, and no movie
        // is waited for here.
        AppletConfig.quickTimePlayback = false;
        JSObject.calls.clear();
        host.call("PLAY_VIDEO");
        Pages.waitFor("playing status", () -> Pages.told("setStatus('3',"), 5000);
        Pages.waitFor("the time", () -> applet.timeLabel.getText().equals("00:01/00:02"), 3000);
        assertEquals(2, applet.progressBar.getMaximum());
        Pages.waitFor("the end", () -> !applet.isPlay() && Pages.told("setStatus('5',"), 5000);
        assertTrue(applet.playButton.isEnabled());
        assertFalse(applet.stopButton.isEnabled());
        host.close();
    }
}
