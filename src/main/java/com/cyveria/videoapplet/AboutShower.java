/*
 * A Runnable that, when run, builds an About dialog over the owner with the applet's module
 * version and shows it.
 */
package com.cyveria.videoapplet;

import java.awt.Component;

/**
 * Shows the About dialog over the applet.
 */
class AboutShower implements Runnable {

    final Component owner;
    final CyveriaVideoApplet applet;

    AboutShower(Component owner, CyveriaVideoApplet applet) {
        this.owner = owner;
        this.applet = applet;
    }

    public void run() {
        new AboutDialog(owner, applet.getDllVer()).setVisible(true);
    }
}
