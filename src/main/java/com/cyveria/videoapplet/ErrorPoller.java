/*
 * Polls the module for errors twice a second for as long as applet.alive stays true, and logs each
 * code it gets, keeps it in applet.errorCode and shows it over parent.
 */
package com.cyveria.videoapplet;

import java.awt.Component;

/**
 * Asks the module for errors while the applet is alive, and shows each one.
 */
class ErrorPoller implements Runnable {

    final CyveriaVideoApplet applet;
    final Component parent;

    ErrorPoller(CyveriaVideoApplet applet, Component parent) {
        this.applet = applet;
        this.parent = parent;
    }

    public void run() {
        byte[] buffer = new byte[256];
        while (applet.alive) {
            int code = applet.GetError(buffer);
            // Zero means no error is pending, so only other codes are logged and shown.
            if (code != 0) {
                CyveriaVideoApplet.SystemOutPrintlnWithTime("module error " + code);
                applet.errorCode = code;
                applet.showError(code, parent);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
