package com.cyveria.videoapplet;

/**
 * Installs and loads the video module off the thread that runs init().
 */
class DllDownloader implements Runnable {

    final CyveriaVideoApplet applet;

    DllDownloader(CyveriaVideoApplet applet) {
        this.applet = applet;
    }

    public void run() {
        applet.downloadingDLL();
    }
}
