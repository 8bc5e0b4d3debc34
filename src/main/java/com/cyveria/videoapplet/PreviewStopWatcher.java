/*
 * Checks every 100 ms, while previewOnStop is set, whether playback has stopped. When it has, the
 * applet is put back into its idle state: the flags are cleared, menus and buttons are restored
 * from the server validity flags, and the meter, progress bar and play speed are reset. The
 * stopped status is then reported and the preview is restarted.
 */
package com.cyveria.videoapplet;

class PreviewStopWatcher
    implements Runnable {

    final CyveriaVideoApplet applet;

    PreviewStopWatcher(CyveriaVideoApplet video) {
        applet = video;
    }

    public void run() {
        double d[] = new double[1];

        // Clearing previewOnStop inside the branch ends the loop after the first stop it detects.
        // If another thread clears the flag first, the loop ends without resetting anything.
        while (applet.previewOnStop) {

            try {
                Thread.sleep(100);

                if (applet.IsStopPlaying(d)) {
                    applet.playing = false;
                    applet.previewOnStop = false;
                    applet.optionsMenu.setEnabled(true);
                    applet.helpMenu.setEnabled(true);
                    applet.recordButton.setEnabled(AppletConfig.serverHostValid);
                    applet.playButton.setEnabled(true);
                    applet.uploadButton.setEnabled(AppletConfig.serverScriptValid);
                    applet.pauseButton.setEnabled(false);
                    applet.stopButton.setEnabled(false);
                    applet.levelIndicator.setLevel(0);
                    applet.progressBar.setValue(0);
                    applet.progressBar.setEnabled(false);
                    applet.playSpeed = 0;
                    // Both branches send the stopped status to JavaScript. Only the full interface
                    // also updates the on-screen status.
                    if (!AppletConfig.compactInterface) {
                        applet.setStatus(AppletConfig.stoppedMessage, true);
                        applet.setJSStatus(AppletConfig.stoppedMessage,
                                           AppletConfig.STATUS_STOPPED);
                    }
                    else {
                        applet.setJSStatus(AppletConfig.stoppedMessage,
                                           AppletConfig.STATUS_STOPPED);
                    }
                    // The return code is only logged, in hex, and initialized is set to true
                    // whatever the code is.
                    int rez = applet.Preview();
                    applet.initialized = true;
                    CyveriaVideoApplet.SystemOutPrintlnWithTime("preview rezult " +
                                                  Integer.toHexString(rez));
                    // Reloading settings
                    if (!AppletConfig.compactInterface) {
                        // Settings are reloaded from jvideo.txt in the data folder only for the
                        // full interface.
                        applet.loadSettings(AppPaths.getDataFolder() + "/jvideo.txt");
                    }
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
